package com.quararo.gif.wallpaper;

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
import com.quararo.gif.utils.WallpaperCategoryModel;

import java.util.ArrayList;

import app.torvinia.GridSpacingDecoration;
import app.torvinia.MediaUtils;

/**
 * The wallpapers of one category (extra "category", read from "/Wallpaper/<category>"; extra
 * "title", its shown name) in a two-column grid, a badge on those that need an ad (isads 1). A tap
 * opens WallpaperImageViewFragment on that wallpaper, with the category as "cat_value", under
 * which its unlocks are kept. An Activity despite its name.
 */
public class SubCategoryWallpaperFragment extends AppCompatActivity {
    private final ArrayList<WallpaperCategoryModel> items = new ArrayList<>();
    private String category;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_category);
        category = getIntent().getStringExtra("category");
        // '@' marks a premium category and is not shown, as in the category grid.
        title = getIntent().getStringExtra("title").replaceAll("[@]", "");
        Toolbar toolbar = findViewById(R.id.sub_category_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        final RecyclerView recyclerView = findViewById(R.id.sub_category_grid);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(DimenIds.grid_spacing)));
        final ProgressBar progressBar = findViewById(R.id.sub_category_progress);

        GifQuararoApp.database.child("/Wallpaper/" + category).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                progressBar.setVisibility(View.GONE);
                for (DataSnapshot child : snapshot.getChildren()) {
                    items.add(child.getValue(WallpaperCategoryModel.class));
                }
                recyclerView.setAdapter(new WallpaperAdapter());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public WallpaperHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WallpaperHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_category, parent, false));
        }

        @Override
        public void onBindViewHolder(WallpaperHolder holder, int position) {
            WallpaperCategoryModel wallpaper = items.get(position);
            Glide.with(SubCategoryWallpaperFragment.this).load(wallpaper.getTurl()).apply(MediaUtils.createSettings()).into(holder.thumbnail);
            holder.badge.setVisibility(Long.valueOf(1).equals(wallpaper.getIsads()) ? View.VISIBLE : View.INVISIBLE);
        }

        private class WallpaperHolder extends RecyclerView.ViewHolder {
            final ImageView thumbnail;
            final ImageView badge;

            WallpaperHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(IdRes.category_thumbnail);
                badge = itemView.findViewById(IdRes.premium_badge);
                // Wallpapers have no name of their own, so the category cell's title is not shown.
                itemView.findViewById(IdRes.category_title).setVisibility(View.GONE);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SubCategoryWallpaperFragment.this, WallpaperImageViewFragment.class);
                        intent.putExtra("title", title);
                        intent.putExtra("cat_value", category);
                        intent.putExtra("Data", items);
                        intent.putExtra("position", getAdapterPosition());
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
