/*
 * Shows the layout definitions passed in its arguments as a divided vertical list in a
 * RecyclerView and hands the toolbar to the host activity. A tap forwards the definition at that
 * position to the host through OnCustomLayoutSelected.
 */
package de.brabevia.android.custom_layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brabevia.android.IToolbarHostActivity;
import de.brabevia.android.R;
import de.brabevia.android.custom_layout.helper.LayoutDefinitionAdapter;
import de.brabevia.android.custom_layout.model.ModelLayoutDefinition;
import de.brabevia.android.view.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class LayoutDefinitionsFragment extends Fragment {

    /**
     * The same key is used to store the list in instance() and to read it back in
     * onActivityCreated.
     */
    private static final String EXTRA_LAYOUTS = "extra_layouts";

    /**
     * The list of layout definitions.
     */
    private List<ModelLayoutDefinition> layouts;
    private LayoutDefinitionAdapter adapter;
    private RecyclerView view;
    private Toolbar toolbar;

    public static LayoutDefinitionsFragment instance(ArrayList<ModelLayoutDefinition> layouts) {
        LayoutDefinitionsFragment fragment = new LayoutDefinitionsFragment();
        Bundle args = new Bundle(1);
        args.putParcelableArrayList(EXTRA_LAYOUTS, layouts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_layout_definitions, container, false);
        view = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((IToolbarHostActivity) getActivity()).setToolbar(toolbar);

        // The list is read from the arguments each time the view is set up rather than from saved
        // state, since fragment arguments persist across recreation.
        final Bundle args = getArguments();
        layouts = args.getParcelableArrayList(EXTRA_LAYOUTS);

        adapter = new LayoutDefinitionAdapter(getActivity(), layouts, new LayoutDefinitionAdapter.OnItemClicked() {
            @Override
            public void onItemClicked(int position) {
                // The host activity must implement OnCustomLayoutSelected, otherwise this cast
                // throws ClassCastException.
                OnCustomLayoutSelected listener = (OnCustomLayoutSelected) getActivity();
                // The position indexes the same list object that was given to the adapter.
                listener.onCustomLayoutSelected(layouts.get(position));
            }
        });
        view.setLayoutManager(new LinearLayoutManager(getActivity()));
        view.setAdapter(adapter);
        view.addItemDecoration(new DividerItemDecoration(getActivity()));
    }

    /**
     * Listener interface for activities.
     */
    public interface OnCustomLayoutSelected {
        /**
         * Is triggered after the user selected a definition.
         * @param layout The selected layout definition.
         */
        void onCustomLayoutSelected(ModelLayoutDefinition layout);
    }
}
