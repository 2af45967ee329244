/*
 * Lists the categories string array and passes the text of a clicked row to the host activity's
 * onArticleSelected.
 */
package com.lanvelix.motorbikegallery;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The category list in the sliding menu. A click on a row hands its name to the activity, which
 * reads the asset of that name.
 */
public class SampleListFragment extends ListFragment {

	public interface OnArticleSelectedListener {
		public void onArticleSelected(String category);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, getResources().getStringArray(
						R.array.categories)));
	}

	/**
	 * The cast makes the host activity required to implement OnArticleSelectedListener; any other
	 * host throws ClassCastException on the first click.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((OnArticleSelectedListener) getActivity()).onArticleSelected((String) l
				.getItemAtPosition(position));
	}
}
