package com.pellania.reminder;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.l;

public class ItemMoveCallback extends l.d_2 {

    private final ItemMoveListener listener;

    public ItemMoveCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean a(RecyclerView recyclerView, RecyclerView.b0 source, RecyclerView.b0 target) {
        // Moves are allowed only between holders whose d() values are equal. Otherwise true is
        // returned whatever the listener answers.
        if (source.d() != target.d()) {
            return false;
        }

        listener.onItemMoved(source.c(), target.c());
        return true;
    }

    @Override
    public void a(RecyclerView.b0 viewHolder, int i) {
        // The swipe direction i is ignored.
        listener.onItemSwiped(viewHolder.c());
    }

    public interface ItemMoveListener {

        public void onItemSwiped(int position);

        public boolean onItemMoved(int fromPosition, int toPosition);
    }
}
