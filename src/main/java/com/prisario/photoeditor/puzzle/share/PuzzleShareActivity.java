/*
 * Shows a finished puzzle image, taken from the launching intent's "path" extra, above a
 * horizontal row of share targets. onCreate builds three arrays (icons, labels, keys) that the
 * adapter reads by the same position. Each row holder keeps its key and, on tap, opens the system
 * chooser, shows a save toast, or sends the image straight to one app package. A direct send first
 * finds that package's image-sending activity through the package manager. The activity registers
 * with PuzzleActivityManager in onCreate and unregisters in onDestroy; the home button calls its
 * finishAll with the image path.
 */
package com.prisario.photoeditor.puzzle.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prisario.photoeditor.R;
import com.prisario.photoeditor.model.EditorLauncher;
import com.prisario.photoeditor.puzzle.PuzzleActivityManager;
import com.prisario.photoeditor.puzzle.decoration.DividerDecoration;
import com.prisario.photoeditor.puzzle.image.ImageLoader;
import com.prisario.photoeditor.view.photoview.PhotoView;
import com.lb.library.CustomFileProvider;
import com.lb.library.ToastUtil;

import java.io.File;
import java.util.List;

public class PuzzleShareActivity extends AppCompatActivity implements View.OnClickListener {

	static {
		// Runs once when the class loads, before any instance inflates its layout, so vector
		// drawables referenced from resources can be loaded on older platforms.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * The path travels under the "path" extra and onCreate reads it back. It must not be null,
	 * because toShareUri builds a File from it.
	 */
	public static void start(Context context, String path) {
		Intent intent = new Intent(context, PuzzleShareActivity.class);
		intent.putExtra("path", path);
		context.startActivity(intent);
	}

	private String imagePath;

	/**
	 * Keeps the same order as shareTargetPackages and shareTargetLabels. getItemCount uses the
	 * package array's length, so a shorter icon array would throw in onBindViewHolder.
	 */
	private int[] shareIconIds = new int[]{R.drawable.puzzle_share,
			R.drawable.puzzle_save_icon, R.drawable.puzzle_instagram_icon,
			R.drawable.puzzle_whatsapp_icon, R.drawable.puzzle_fackbook_icon,
			R.drawable.puzzle_messenger_icon, R.drawable.puzzle_twitter_icon,
			R.drawable.puzzle_gmail_icon};

	// The first two keys are labels for the system chooser and the save entry, the rest are package names.
	private String[] shareTargetPackages;
	/**
	 * Kept the same length and order as shareTargetPackages.
	 */
	private String[] shareTargetLabels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_puzzle_share);

		imagePath = getIntent().getStringExtra("path");
		PhotoView imageView = (PhotoView) findViewById(R.id.puzzle_share_image);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setCheckBounds(true);
		ImageLoader.loadObject(imageView, imagePath);

		findViewById(R.id.puzzle_back).setOnClickListener(this);
		findViewById(R.id.puzzle_home).setOnClickListener(this);

		// Entries 0 and 1 are localized labels rather than package names. ShareItemHolder.onClick
		// tests for them first, so they never reach shareToTarget.
		shareTargetPackages = new String[]{getString(R.string.puzzle_other_app),
				getString(R.string.puzzle_save), "com.instagram.android", "com.whatsapp",
				"com.facebook.katana", "com.facebook.orca", "com.twitter.android",
				"com.google.android.gm" };
		shareTargetLabels = new String[]{getString(R.string.puzzle_other_app),
				getString(R.string.puzzle_save), getString(R.string.puzzle_instagram),
				getString(R.string.puzzle_whatsapp), getString(R.string.puzzle_fackbook),
				getString(R.string.puzzle_messenger), getString(R.string.puzzle_twitter),
				getString(R.string.puzzle_gmail)};

		RecyclerView shareRecycler = (RecyclerView) findViewById(R.id.puzzle_popup_share_recycler);
		shareRecycler.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.HORIZONTAL);
		shareRecycler.setLayoutManager(llm);
		int space = getResources().getDimensionPixelOffset(R.dimen.puzzle_spacing);
		shareRecycler.addItemDecoration(new DividerDecoration(Color.TRANSPARENT, space, LinearLayoutManager.HORIZONTAL));
		// With a spacing of 16px, the list gets 16px of padding left and right and 8px top and
		// bottom.
		int padding = space / 2;
		shareRecycler.setPadding(space, padding, space, padding);

		shareRecycler.setAdapter(new ShareAdapter(getLayoutInflater()));

		PuzzleActivityManager.register(this);

		// The banner container receives the callback only when one has been set; otherwise it is
		// left as inflated.
		if (EditorLauncher.getCallback() != null) {
			EditorLauncher.getCallback().apply((ViewGroup) findViewById(R.id.puzzle_share_banner_parent));
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.puzzle_home) {
			// Hands the image path to the manager, which holds every registered puzzle activity,
			// including this one.
			PuzzleActivityManager.finishAll(imagePath);
		} else if (v.getId() == R.id.puzzle_back) {
			onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		PuzzleActivityManager.unregister(this);
		// Drops Glide's in-memory cache after the full-size image view goes away.
		Glide.get(this).clearMemory();
		super.onDestroy();
	}

	private class ShareAdapter extends RecyclerView.Adapter<ShareItemHolder> {
		private LayoutInflater inflater;

		public ShareAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public ShareItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ShareItemHolder((inflater.inflate(R.layout.item_puzzle_popup_share, parent, false)));
		}

		@Override
		public void onBindViewHolder(ShareItemHolder holder, int position) {
			holder.bind(shareIconIds[position], shareTargetLabels[position], shareTargetPackages[position]);
		}

		@Override
		public int getItemCount() {
			return shareTargetPackages.length;
		}
	}

	private class ShareItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private ImageView imageView;
		private TextView nameView;
		/**
		 * Set in bind. Because holders are recycled, it always holds the key of the row last bound
		 * to this holder.
		 */
		private String targetKey;

		public ShareItemHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.item_puzzle_popup_image);
			nameView = (TextView) itemView.findViewById(R.id.item_puzzle_popup_name);
			itemView.setOnClickListener(this);
		}

		public void bind(int imageResId, String name, String targetKey) {
			imageView.setImageResource(imageResId);
			nameView.setText(name);
			this.targetKey = targetKey;
		}

		@Override
		public void onClick(View v) {
			// Matches by string content against the first two keys; any other key is treated as a
			// package name.
			if (targetKey.equals(shareTargetPackages[0])) {
				shareViaChooser();
			} else if (targetKey.equals(shareTargetPackages[1])) {
				ToastUtil.show(PuzzleShareActivity.this,
						String.format(getString(R.string.puzzle_save_succeed), imagePath));
			} else {
				shareToTarget(targetKey);
			}
		}

	}

	public List<ResolveInfo> queryShareTargets() {
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("image/*");
		return getPackageManager().queryIntentActivities(intent, 0);
	}

	private void shareViaChooser() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, toShareUri(imagePath));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		startActivity(Intent.createChooser(intent, getString(R.string.puzzle_share_to)));
	}

	private Uri toShareUri(String imagePath) {
		Uri uri = null;
		File file = new File(imagePath);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The authority is the app's package name plus ".fileprovider".
			uri = CustomFileProvider.getFileUri(this, getPackageName() + ".fileprovider", file);
		}
		// Below N, uri is still null here, so a plain file URI is returned. The same fallback
		// applies if getFileUri yields null.
		return uri == null ? Uri.fromFile(file) : uri;
	}

	private void shareToTarget(String targetKey) {
		// For example, if "com.whatsapp" is not installed, no ResolveInfo matches, null comes
		// back, and the "no app" toast is shown.
		String targetActivityName = resolveActivityName(targetKey);
		if (TextUtils.isEmpty(targetActivityName)) {
			ToastUtil.show(PuzzleShareActivity.this, R.string.puzzle_no_app);
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// Names the exact package and activity, so no chooser appears.
			intent.setComponent(new ComponentName(targetKey, targetActivityName));
			Uri uri = toShareUri(imagePath);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first matching activity in the package manager's order. A package with several
	 * send activities is therefore always routed to that first one.
	 */
	private String resolveActivityName(String packageName) {
		for (ResolveInfo resolveInfo : queryShareTargets()) {
			if (resolveInfo.activityInfo.packageName.equals(packageName)) {
				return resolveInfo.activityInfo.name;
			}
		}
		return null;
	}

}
