/*
 * Wires an endless list. An ItemsAdapter is linked to a LoadableList that loads from a
 * LoadMoreListener, and the list's end-reached listener shows the toast. The RecyclerView then
 * gets the adapter and a LoadOnScrollListener that asks for a page as scrolling nears the end.
 * loadMore() at the end of onCreate fetches the first page.
 */
package software.belratro.perpetuumlist.example;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import software.belratro.perpetuumlist.LoadMoreListener;
import software.belratro.perpetuumlist.Loadable;
import software.belratro.perpetuumlist.LoadingAdapter;
import software.belratro.perpetuumlist.extras.EndReachedListener;
import software.belratro.perpetuumlist.extras.LoadOnScrollListener;
import software.belratro.perpetuumlist.extras.LoadableList;

/**
 * An endless list of numbered items: three pages of ten load as the user scrolls, then a toast
 * tells that the end is reached.
 */
public class ExampleActivity extends Activity {
    /**
     * Pages given out before every further call returns null.
     */
    private static final int PAGES = 3;

    RecyclerView recyclerView;
    LoadableList<String> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ItemsAdapter adapter = new ItemsAdapter();
        items = new LoadableList<>(adapter, new LoadMoreListener<String>() {
            // Pages given so far, held by the anonymous listener.
            private int page = 0;

            @Override
            public Collection<String> onLoadMore() {
                // Runs off the main thread; the pause stands for a page coming over the network.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // An interrupted wait gives null, which ends loading as the last page does.
                    return null;
                }
                // Once page reaches PAGES, every later call returns null.
                if (page == PAGES) return null;
                page++;
                List<String> loaded = new ArrayList<>();
                // Page 2 gives Item 11 to Item 20: (2 - 1) * 10 + 1 = 11.
                for (int i = 1; i <= 10; i++) loaded.add("Item " + ((page - 1) * 10 + i));
                return loaded;
            }
        });
        items.setEndReachedListener(new EndReachedListener() {
            @Override
            public void onEndReached(Loadable loadable) {
                // ExampleActivity.this, since a bare this is the listener.
                Toast.makeText(ExampleActivity.this, "That's all", Toast.LENGTH_SHORT).show();
            }
        });
        adapter.setLoadable(items);

        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Scrolling near the end of the loaded items calls loadMore() on the list.
        recyclerView.addOnScrollListener(new LoadOnScrollListener(items));
        setContentView(recyclerView);
        items.loadMore();
    }

    private class ItemsAdapter extends LoadingAdapter {
        @Override
        protected RecyclerView.ViewHolder onCreateProgressViewHolder(ViewGroup parent) {
            return holder(new ProgressBar(parent.getContext()));
        }

        @Override
        protected RecyclerView.ViewHolder onCreateRegularViewHolder(ViewGroup parent, int viewType) {
            // Every regular row is a TextView, whatever its view type.
            return holder(new TextView(parent.getContext()));
        }

        private RecyclerView.ViewHolder holder(View row) {
            row.setPadding(32, 32, 32, 32);
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only TextView rows read from items; the progress row is left as it is.
            if (holder.itemView instanceof TextView) {
                ((TextView) holder.itemView).setText(items.get(position));
            }
        }
    }
}
