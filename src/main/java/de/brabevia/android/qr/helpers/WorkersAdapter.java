/*
 * Renders worker models as list rows with the worker number, a name and a round avatar. getView
 * first paints a lettered circle from the first character of the displayed name, coloured from
 * that name's text. For workers with a picture, it then evicts the picture URL from both image
 * caches and starts a fresh load into the same view. The search word and the arrow flag are
 * adapter state set by callers and read on each bind.
 */
package de.brabevia.android.qr.helpers;

import android.content.Context;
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
 * 
 */
public class WorkersAdapter extends ArrayAdapter<ModelWorker> {

	/**
	 * When not null, names are rendered through SearchUtil.replace with this word; null gives the
	 * plain name.
	 */
	private String word;

	private TextDrawable.IBuilder drawableBuilder = TextDrawable.builder().round();

	private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

	private DisplayImageOptions profileImageOpts;
	private int pictureDefaultSize;
	private boolean arrowVisible;

	public WorkersAdapter(Context context, List<ModelWorker> objects) {
		super(context, R.layout.view_list_worker, R.id.workerId, objects);
		// This size builds the requested picture URL and also sets the corner radius passed to
		// RoundedBitmapDisplayer.
		pictureDefaultSize = UiHelper.getDefaultUserPictureSize(context);
		// Caching is off and cache entries are also removed on each bind, so every bind fetches
		// the picture again.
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
			convertView = View.inflate(getContext(), R.layout.view_list_worker, null);
			ViewHolder holder = new ViewHolder();
			holder.id = (TextView) convertView.findViewById(R.id.workerId);
			holder.name = (TextView) convertView.findViewById(R.id.workerName);
			holder.icon = (ImageView) convertView.findViewById(R.id.user_icon);
			holder.rightArrow = convertView.findViewById(R.id.right_arrow);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		ModelWorker worker = getItem(position);

		holder.id.setText(String.valueOf(worker.getNumber()));
		if (word != null) {
			// This branch uses the reverted full name, while the other joins name and first name
			// with a space.
			holder.name.setText(SearchUtil.replace(worker.getRevertedFullName(), word));
		} else {
			holder.name.setText(worker.getName() + " " + worker.getFirstName());
		}

		// The text is read back from the view so the letter and colour match what is shown; in the
		// plain branch it is at least one space long, so charAt(0) finds a character.
		String text = holder.name.getText().toString();
		// A recycled view may still have a load running for its former worker, and cancelling it
		// keeps that picture from landing on this row.
		ImageLoader.getInstance().cancelDisplayTask(holder.icon);
		holder.icon.setImageDrawable(drawableBuilder.build(String.valueOf(text.charAt(0)), colorGenerator.getColor(text)));
		if (worker.hasPicture()) {
			String userPicturePath = ImagePathFactory.userPictureFromId(worker.getId(), pictureDefaultSize);
			MemoryCacheUtils.removeFromCache(userPicturePath, ImageLoader.getInstance().getMemoryCache());
			DiskCacheUtils.removeFromCache(userPicturePath, ImageLoader.getInstance().getDiskCache());
			ImageLoader.getInstance().displayImage(userPicturePath, holder.icon, profileImageOpts);
		}

		// arrowVisible starts true, and once it is false each bound row has its arrow made
		// invisible.
		if (!arrowVisible) {
			holder.rightArrow.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Only stores the flag; the change shows on rows as they are next bound.
	 */
	public void setArrowVisibility(boolean visible) {
		arrowVisible = visible;
	}

	private static class ViewHolder {

		public TextView id;
		public TextView name;
		public ImageView icon;
		public View rightArrow;
	}

}
