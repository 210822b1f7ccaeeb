/*
 * Binds ModelJob items to list rows built from the worker row layout, showing the job number, the
 * name and a round letter icon. getView reuses recycled rows through a ViewHolder kept in the
 * view's tag. When wordToHighlight has set a word, the name first goes through SearchUtil.replace.
 */
package de.brabevia.android.nfc.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.brabevia.android.R;
import de.brabevia.android.models.ModelJob;
import de.brabevia.android.search.SearchUtil;
import de.brabevia.android.view.textDrawable.ColorGenerator;
import de.brabevia.android.view.textDrawable.TextDrawable;

import java.util.List;

public class JobAdapter extends ArrayAdapter<ModelJob>
{
	private TextDrawable.IBuilder drawableBuilder;
	private ColorGenerator colorGenerator;
	private String word;

	public JobAdapter(Context context, List<ModelJob> objects)
	{
		super(context, R.layout.view_list_worker, R.id.workerId, objects);
		drawableBuilder = TextDrawable.builder().round();
		colorGenerator = ColorGenerator.MATERIAL;
	}

	/**
	 * getView reads the word, so it affects only rows bound after this call; null turns
	 * highlighting off.
	 */
	public void wordToHighlight(String word)
	{
		this.word = word;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			// Views are looked up once per inflated row and cached in its tag, so recycled rows
			// skip findViewById.
			convertView = View.inflate(getContext(), R.layout.view_list_worker, null);
			ViewHolder holder = new ViewHolder();
			holder.id = (TextView)convertView.findViewById(R.id.workerId);
			holder.name = (TextView)convertView.findViewById(R.id.workerName);
			holder.icon = (ImageView)convertView.findViewById(R.id.user_icon);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder)convertView.getTag();

		ModelJob modelJob = getItem(position);
        // A null or empty number clears the field, because a recycled row may still show the
        // previous job's number.
        if(!TextUtils.isEmpty(modelJob.getNumber()))
        {
            holder.id.setText(String.valueOf(modelJob.getNumber()));
        }
        else
        {
            holder.id.setText("");
        }

		if(word != null)
		{
			holder.name.setText(SearchUtil.replace(modelJob.getName(), word));
		}
		else
		{
			holder.name.setText(modelJob.getName());
		}
		// The icon shows the name's first character on a colour that colorGenerator picks from the
		// name, so getName must be non-empty here.
		TextDrawable drawable = drawableBuilder.build(
				String.valueOf(modelJob.getName().charAt(0)),
				colorGenerator.getColor(modelJob.getName()));
		holder.icon.setImageDrawable(drawable);
		return convertView;
	}

	private static class ViewHolder
	{
		public TextView id;
		public TextView name;
		public ImageView icon;
	}
}
