/*
 * Renders worker models as rows showing identification, number, name, a round avatar and an
 * ID-card icon. getView fills the row and paints a lettered placeholder. For workers with a
 * picture, it then clears that picture from the memory and disk caches and loads it afresh into
 * the same ImageView. The ID-card icon follows the identification text, shown when that text is
 * non-empty and hidden otherwise. The highlight word and the arrow flag are adapter state set by
 * callers and read on every bind.
 */
package de.brabevia.android.qr.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.brabevia.android.R;
import de.brabevia.android.downloader.image.ImagePathFactory;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.search.SearchUtil;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.view.textDrawable.ColorGenerator;
import de.brabevia.android.view.textDrawable.TextDrawable;

import java.util.List;

/**
 * 
 * A custom adapter which represents models into views on a list
 * This adapter also shows an ID card indicator for workers with an identification
 * 
 */
public class WorkersAdapterNFC extends ArrayAdapter<ModelWorker> {

	private String word;

	private TextDrawable.IBuilder drawableBuilder = TextDrawable.builder().round();

	private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

	private DisplayImageOptions profileImageOpts;
	private int pictureDefaultSize;
	private boolean arrowVisible;

	public WorkersAdapterNFC(Context context, List<ModelWorker> objects) {
		// ArrayAdapter keeps this layout and TextView id for views it builds itself, while rows
		// built in getView come from the nfc layout.
		super(context, R.layout.view_list_worker, R.id.workerId, objects);
		pictureDefaultSize = UiHelper.getDefaultUserPictureSize(context);
		// Caching is switched off and entries are also evicted on each bind, so pictures are
		// downloaded again every time a row is bound.
		profileImageOpts = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false)
				.displayer(new RoundedBitmapDisplayer(pictureDefaultSize)).resetViewBeforeLoading(true).build();
		arrowVisible = true;
	}

	public void wordToHighlight(String word) {
		this.word = word;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with a null parent, so the row is not attached here; the ListView adds it
			// after getView returns.
			convertView = View.inflate(getContext(), R.layout.view_list_worker_nfc, null);
			ViewHolder holder = new ViewHolder();
			holder.id = (TextView) convertView.findViewById(R.id.workerId);
			holder.num = (TextView) convertView.findViewById(R.id.workerNum);
			holder.name = (TextView) convertView.findViewById(R.id.workerName);
			holder.icon = (ImageView) convertView.findViewById(R.id.user_icon);
			holder.idcard = (ImageView) convertView.findViewById(R.id.idcard);
			holder.rightArrow = convertView.findViewById(R.id.right_arrow);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		ModelWorker worker = getItem(position);

		// The identification goes into the workerId view and the number into workerNum, and the
		// ID-card check below reads this text back.
		holder.id.setText(String.valueOf(worker.getIdentification()));
		holder.num.setText(String.valueOf(worker.getNumber()));
		if (word != null) {
			// With a search word set, the name comes from SearchUtil.replace on the reverted full
			// name; otherwise name and first name are joined by a space.
			holder.name.setText(SearchUtil.replace(worker.getRevertedFullName(), word));
		} else {
			holder.name.setText(worker.getName() + " " + worker.getFirstName());
		}

		// Letter and colour come from the text the name view now shows; the plain branch always
		// yields at least a space, so charAt(0) has a character.
		String text = holder.name.getText().toString();
		// A recycled view may still have a pending load for its former worker, and cancelling it
		// stops that picture from overwriting this row.
		ImageLoader.getInstance().cancelDisplayTask(holder.icon);
		holder.icon.setImageDrawable(drawableBuilder.build(String.valueOf(text.charAt(0)), colorGenerator.getColor(text)));
		if (worker.hasPicture()) {
			String userPicturePath = ImagePathFactory.userPictureFromId(worker.getId(), pictureDefaultSize);
			MemoryCacheUtils.removeFromCache(userPicturePath, ImageLoader.getInstance().getMemoryCache());
			DiskCacheUtils.removeFromCache(userPicturePath, ImageLoader.getInstance().getDiskCache());
			ImageLoader.getInstance().displayImage(userPicturePath, holder.icon, profileImageOpts);
		}

		// arrowVisible starts true, and once it is false each bound row gets its arrow made
		// invisible.
		if (!arrowVisible) {
			holder.rightArrow.setVisibility(View.INVISIBLE);
		}
		
		// TextUtils.isEmpty is true for null or zero-length text; both branches set visibility
		// because recycled rows keep the previous state.
		if (TextUtils.isEmpty(holder.id.getText())) {
			holder.idcard.setVisibility(View.INVISIBLE);
		} else {
			holder.idcard.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	/**
	 * Only stores the flag; rows change when they are next bound.
	 */
	public void setArrowVisibility(boolean visible) {
		arrowVisible = visible;
	}

	private static class ViewHolder {

		public TextView id;
		public TextView num;
		public TextView name;
		public ImageView icon;
		public View idcard;
		public View rightArrow;
	}

}
