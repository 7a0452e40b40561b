package com.quararo.gif.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.quararo.gif.DimenIds;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.quararo.gif.R;
import com.quararo.gif.utils.Category;

import java.io.Serializable;
import java.util.ArrayList;

import app.torvinia.GridSpacingDecoration;
import app.torvinia.MediaUtils;

/**
 * The GIFs of one category (extra "category", the database node of that name at the root) in a
 * two-column grid; a tap opens GifViewFragment on that GIF. An Activity despite its name, like
 * the other "...Fragment" screens. The image and wallpaper lists are this screen with another
 * path, bean and viewer (SubCategoryImageFragment, SubCategoryWallpaperFragment).
 */
public class SubCategoryFragment extends AppCompatActivity {
    /**
     * This list goes whole into the viewer Intent, so every element must be Serializable. Elements
     * are of itemClass().
     */
    private final ArrayList<Serializable> items = new ArrayList<>();
    protected String category;
    private String title;

    /** The shown name: '@' marks a premium category and is not shown, as in the category grids. */
    protected String title() {
        // The regex drops every '@', not just a leading one: "@Love" is shown as "Love".
        return category.replaceAll("[@]", "");
    }

    /** The database path of a category's items. */
    protected String itemsPath(String category) {
        // The base screen reads the node named after the category at the root; subclasses add a
        // prefix.
        return category;
    }

    /** The viewer a tapped item opens. */
    protected Class<?> viewerClass() {
        return GifViewFragment.class;
    }

    /** The bean a database item maps to. */
    protected Class<? extends Serializable> itemClass() {
        return Category.class;
    }

    protected String thumbnailUrl(Serializable item) {
        return ((Category) item).getUrl();
    }

    /** Whether the item's cell shows the premium badge. */
    protected boolean showsBadge(Serializable item) {
        return false;
    }

    /** Extras the viewer needs beside "title", "Data" and "position". */
    protected void putViewerExtras(Intent intent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_category);
        category = getIntent().getStringExtra("category");
        title = title();
        Toolbar toolbar = findViewById(R.id.sub_category_toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because the toolbar was set just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        final RecyclerView recyclerView = findViewById(R.id.sub_category_grid);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The decoration lays out exactly two columns, so it must change together with the span
        // count of 2 above.
        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(DimenIds.grid_spacing)));
        final ProgressBar progressBar = findViewById(R.id.sub_category_progress);

        // A single read: later database changes are not shown until the screen is reopened.
        GifQuararoApp.database.child(itemsPath(category)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                progressBar.setVisibility(View.GONE);
                // Items keep the snapshot's child order, and positions sent to the viewer index
                // this list.
                for (DataSnapshot child : snapshot.getChildren()) {
                    items.add(child.getValue(itemClass()));
                }
                // The adapter is set only once data arrives, so the grid is empty until then.
                recyclerView.setAdapter(new ItemAdapter());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On failure only the spinner is hidden; the grid stays empty and no message is
                // shown.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_category, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // Bound to this activity, so Glide requests end with its lifecycle.
            Glide.with(SubCategoryFragment.this).load(thumbnailUrl(items.get(position))).apply(MediaUtils.createSettings()).into(holder.thumbnail);
            // INVISIBLE rather than GONE keeps the badge's space, so cells with and without it
            // line up.
            holder.badge.setVisibility(showsBadge(items.get(position)) ? View.VISIBLE : View.INVISIBLE);
        }

        private class ItemHolder extends RecyclerView.ViewHolder {
            final ImageView thumbnail;
            final ImageView badge;

            ItemHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(IdRes.category_thumbnail);
                badge = itemView.findViewById(IdRes.premium_badge);
                // Items have no name of their own, so the category cell's title is not shown.
                itemView.findViewById(IdRes.category_title).setVisibility(View.GONE);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SubCategoryFragment.this, viewerClass());
                        intent.putExtra("title", title);
                        // The whole list goes with the tapped position, so the viewer can move
                        // between items.
                        intent.putExtra("Data", items);
                        // Read at tap time, so it reflects the cell's current place in the list.
                        intent.putExtra("position", getAdapterPosition());
                        // Runs last, so a subclass can also overwrite "title", "Data" or
                        // "position".
                        putViewerExtras(intent);
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
