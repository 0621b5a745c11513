/*
 * Lists protocols by name and description and reports the tapped protocol to a selection listener.
 * With USE_HEADER_VIEW false, getItemViewType always returns the item type, so every row uses
 * protocol_item and the header branch in onCreateViewHolder is never reached. update replaces the
 * list, and taps go from the view holder to onProtocolSelected with the row's layout position.
 */
package org.cyvotix.android.cyvotix.screens.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.model.Protocol;
import org.cyvotix.android.cyvotix.screens.interfaces.ProtocolSelectionListener;

public class ProtocolAdapter extends RecyclerView.Adapter<ProtocolAdapter.ViewHolder> {

    /**
     * When true, position 0 gets the header layout; it is a compile-time constant set to false.
     */
    private final static boolean USE_HEADER_VIEW = false;

    private final static int VIEW_TYPE_HEADER = 0;
    private final static int VIEW_TYPE_ITEM = 1;
    private final ArrayList<Protocol> mProtocols = new ArrayList<>();
    private final ProtocolSelectionListener mProtocolSelectionListener;
    /**
     * Set only when a header row is created, so it stays null while the header is off.
     */
    private SearchView mSearchView = null;

    public ProtocolAdapter(ProtocolSelectionListener protocolSelectionListener) {
        mProtocolSelectionListener = protocolSelectionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == VIEW_TYPE_ITEM ? R.layout.protocol_item : R.layout.protocol_header_item, parent, false);

        if (viewType == VIEW_TYPE_HEADER) {
            mSearchView = view.findViewById(R.id.search_view);
            mSearchView.setQueryHint("not used anymore");
        }

        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Header rows carry no protocol data, so only item rows are bound.
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            Protocol protocol = mProtocols.get(position);
            holder.mTvName.setText(protocol.getName());
            holder.mTvDescription.setText(protocol.getDescription());
        }
    }

    @Override
    public int getItemCount() {
        return mProtocols.size();
    }

    /**
     * Looks up the protocol at the tapped position and passes it to the listener.
     */
    private void onProtocolSelected(int layoutPosition) {
        mProtocolSelectionListener.onProtocolSelected(mProtocols.get(layoutPosition));
    }

    /**
     * Copies the given protocols into the existing list and redraws all rows.
     */
    public void update(ArrayList<Protocol> protocols) {
        mProtocols.clear();
        mProtocols.addAll(protocols);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return USE_HEADER_VIEW ? (position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM) : VIEW_TYPE_ITEM;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ProtocolAdapter mParent;
        private TextView mTvName;
        private TextView mTvDescription;

        public ViewHolder(View view, ProtocolAdapter parent) {
            super(view);
            mParent = parent;
            mTvName = view.findViewById(R.id.tv_protocol_name);
            mTvDescription = view.findViewById(R.id.tv_protocol_description);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position = getLayoutPosition();
            // getLayoutPosition returns -1 when the row has no layout position, for example while
            // it is being removed, and such taps are ignored.
            if (position >= 0) {
                mParent.onProtocolSelected(position);
            }
        }
    }
}
