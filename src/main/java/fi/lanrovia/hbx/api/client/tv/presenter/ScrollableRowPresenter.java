/*
 * Presents a ListRow as a plain horizontal RecyclerView. Each holder gets one ItemBridgeAdapter
 * when it is created. Binding only points that bridge at the row's own adapter, so the row's items
 * are shown through that adapter's presenters.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.lanrovia.hbx.api.client.util.SpaceDecoration;

public class ScrollableRowPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView recyclerView = new RecyclerView(parent.getContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new SpaceDecoration(5, SpaceDecoration.Direction.LEFT, SpaceDecoration.Direction.RIGHT) {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Keeps the base spacing from SpaceDecoration, then widens only the outer edges of the
        // row.
        super.getItemOffsets(outRect, view, parent, state);
        int pos = parent.getChildAdapterPosition(view);
        if ( pos == androidx.recyclerview.widget.RecyclerView.NO_POSITION ) {
          // not bound to view, ignore
          return;
        }
        // For 4 items, position 0 gets a 50 px left offset and position 3 gets a 50 px right
        // offset; a single item gets both.
        int cnt = state.getItemCount();
        if (pos == 0) {
          outRect.left = 50;
        }
        if (pos == (cnt - 1)) {
          outRect.right = 50;
        }
      }

    });
        recyclerView.setAdapter(new ItemBridgeAdapter());
        return new ViewHolder(recyclerView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ListRow listRow = (ListRow) item;
        RecyclerView recyclerView = (RecyclerView) viewHolder.view;
        ItemBridgeAdapter itemBridgeAdapter = (ItemBridgeAdapter) recyclerView.getAdapter();
        // Replacing the wrapped adapter reuses the same RecyclerView and bridge for whichever row
        // is bound; the cast assumes every item is a ListRow.
        itemBridgeAdapter.setAdapter(listRow.getAdapter());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
