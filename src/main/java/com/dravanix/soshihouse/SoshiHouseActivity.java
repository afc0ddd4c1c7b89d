/*
 * Shows a paged list of articles fetched through SoshiRequestManager, adding one page per
 * pull-to-refresh up to MAX_PAGE pages, and opens an article in SoshiHouseContentActivity when its
 * row is tapped. checkNetworkAndRetrieve starts each request, registers this activity as listener
 * and keeps the request id. onRequestFinished, or onResume after a pause, hands the result to
 * showArticles, which appends it and counts the page. mRequestId is -1 whenever no result is
 * awaited. The listener is dropped in onPause and re-added in onResume, and a request that
 * finished meanwhile is shown from MemoryProvider instead. Rows are built by ArticleListAdapter
 * through ViewHolder, which formats dates relative to now and loads thumbnails through the image
 * loader.
 */
package com.dravanix.soshihouse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.dravanix.soshihouse.configs.Extras;
import com.dravanix.soshihouse.memprovider.MemoryProvider;
import com.dravanix.soshihouse.models.Article;
import com.dravanix.soshihouse.requestmanager.SoshiRequestManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.ocpsoft.pretty.time.PrettyTime;

public class SoshiHouseActivity extends SherlockListActivity implements
		SoshiRequestManager.OnRequestFinishedListener {

	private static final int ACTIVITY_READ = 1;
	static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
	/**
	 * Highest page number requested; pages are numbered from 1, so at most three pages are loaded.
	 */
	private static final int MAX_PAGE = 3;

	static final String URL_ADS = "http://ads.example/soshihouse/ads/getads";

	private PullToRefreshListView mPullToRefreshView;
	private ListView mainListView;

	private SoshiRequestManager mRequestManager;
	/**
	 * Id of the request whose result is awaited, or -1 when none is; onRequestFinished compares
	 * against it so results of other requests are ignored.
	 */
	private int mRequestId = -1;
	private int screenDensity = 1;
	private int previousTotal = 0;

	/**
	 * Number of pages shown so far; 0 means nothing is loaded yet, which makes the next retrieval
	 * clear the list and fetch page 1.
	 */
	private int currentPage = 0;

	private boolean loading = false;

	private Typeface mFont;
	private LayoutInflater mInflater;
	private LinearLayout mAdBar, mStatusLayout;

	private SimpleDateFormat mDateFormat;
	private PrettyTime mPrettyTime;
	private ImageLoader mImageLoader;
	private ArticleListAdapter mArticleListAdapter;
	private MemoryProvider mMemoryProvider;

	private DisplayImageOptions mImageOptions;

	private float mScale;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);

		mScale = getResources().getDisplayMetrics().density;

		mAdBar = (LinearLayout) findViewById(R.id.main_ad_bar);
		mStatusLayout = (LinearLayout) findViewById(R.id.main_status_no_internet);
		mStatusLayout.setVisibility(View.GONE);
		mFont = Typeface.createFromAsset(getAssets(), "NanumGothic.ttf");
		// Article dates are parsed with this pattern as Pacific time and then rendered by
		// PrettyTime relative to the device clock.
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mDateFormat.setTimeZone(TimeZone.getTimeZone("PST"));
		mPrettyTime = new PrettyTime();

		mRequestManager = SoshiRequestManager.from(this);
		mMemoryProvider = MemoryProvider.getInstance();
		mInflater = getLayoutInflater();

		// Images are cached in memory and on disc, and these options also become the loader's
		// defaults through the configuration below.
		mImageOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().build();
		mImageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(mImageOptions).build();
		mImageLoader.init(config);

		mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_list);
		mPullToRefreshView.setPullLabel("Pull for more feeds");
		mPullToRefreshView.setReleaseLabel("Release for more feeds");
		mPullToRefreshView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pulls keep fetching until MAX_PAGE pages are loaded; after that the pull
						// is just closed and both labels say the limit is reached.
						if (currentPage < MAX_PAGE) {
							checkNetworkAndRetrieve();
						} else {
							mPullToRefreshView.onRefreshComplete();
							mPullToRefreshView
									.setPullLabel("You have reached the limit of news feeds :(");
							mPullToRefreshView
									.setReleaseLabel("You have reached the limit of news feeds :(");
						}
					}
				});

		mArticleListAdapter = new ArticleListAdapter(this);
		mainListView = mPullToRefreshView.getRefreshableView();
		mainListView.setAdapter(mArticleListAdapter);
		if (getResources().getDisplayMetrics().density > 1.0f) {
			screenDensity = 2;
		}

		checkNetworkAndRetrieve();
		// The ad bar stays hidden until mIMAdListener reports a completed ad request.
		mAdBar.setVisibility(View.GONE);
		IMAdView imAdView = (IMAdView) findViewById(R.id.main_imAdview);

		IMAdRequest adRequest = new IMAdRequest();
		imAdView.setRefreshInterval(20);
		adRequest.setTestMode(false); // set to true to request test ads
		imAdView.setIMAdRequest(adRequest);
		imAdView.setIMAdListener(mIMAdListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		SubMenu subMenu = menu.addSubMenu("Action Item");
		subMenu.add(0, R.id.ID_ACTION_REFRESH, 0, "Refresh");
		subMenu.add(0, R.id.ID_ACTION_ABOUT, 1, "About this App");

		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem
				.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	// When an action item is selected

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// After the first page, Refresh fetches the next page rather than reloading, since
		// checkNetworkAndRetrieve restarts from page 1 only while currentPage is 0.
		case (R.id.ID_ACTION_REFRESH):
			checkNetworkAndRetrieve();
			return true;
		case (R.id.ID_ACTION_ABOUT):
			Intent i = new Intent(this, SoshiHouseAboutActivity.class);
			startActivity(i);
			return true;
		}

		return false;
	}

	private IMAdListener mIMAdListener = new IMAdListener() {
		@Override
		public void onAdRequestCompleted(IMAdView adView) {
			mAdBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode error) {
		}

		@Override
		public void onShowAdScreen(IMAdView adView) {
		}

		@Override
		public void onDismissAdScreen(IMAdView adView) {
		}

		@Override
		public void onLeaveApplication(IMAdView arg0) {
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, FLURRY_ID);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mRequestId != -1) {
			// Still running: re-register so onRequestFinished receives the result, and show the
			// spinner again.
			if (mRequestManager.isRequestInProgress(mRequestId)) {
				mRequestManager.addOnRequestFinishedListener(this);
				setProgressBarIndeterminateVisibility(true);
			} else {
				// The request finished while paused, so its callback was missed. Stop waiting for
				// it, whether it succeeded or failed.
				mRequestId = -1;
				setProgressBarIndeterminateVisibility(false);
				mPullToRefreshView.onRefreshComplete();

				if (mMemoryProvider != null && mMemoryProvider.articleList != null) {
					// Shown as if its callback had arrived, so it counts as a loaded page.
					showArticles(mMemoryProvider.articleList);
					return;
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Callbacks stop while paused; onResume then checks whether the request finished in the
		// meantime.
		if (mRequestId != -1) {
			mRequestManager.removeOnRequestFinishedListener(this);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The list position is taken as one ahead of the adapter index, so position 1 opens
		// adapter item 0.
		Article article = mArticleListAdapter.getItem(position - 1);
		Intent intent = new Intent(this, SoshiHouseContentActivity.class);

		intent.putExtra(Extras.INTENT_READ_ARTICLE_CONTENT,
				article);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestFinished(int requestId, int resultCode, Bundle payload) {
		// Only the awaited request is handled, so a stale request cannot append a page.
		if (requestId == mRequestId) {
			setProgressBarIndeterminateVisibility(false);
			mRequestId = -1;
			mRequestManager.removeOnRequestFinishedListener(this);

			// -1 is treated as failure: the pull is closed but currentPage is unchanged, so the
			// same page is requested next time.
			if (resultCode != -1) {
				ArrayList<Article> articleList = payload
						.getParcelableArrayList(SoshiRequestManager.RECEIVER_EXTRA_ARTICLE_LIST);

				showArticles(articleList);
			} else {
				mPullToRefreshView.onRefreshComplete();
			}
		}
	}

	/** Appends one loaded page to the list and counts it. */
	private void showArticles(ArrayList<Article> articleList) {
		// Automatic notification is off while adding, so the list is refreshed once after the loop
		// rather than once per article.
		mArticleListAdapter.setNotifyOnChange(false);

		currentPage++;

		// The first page reveals the list and hides the no-connection panel that
		// checkNetworkAndRetrieve may have shown.
		if (currentPage == 1) {
			mPullToRefreshView.setVisibility(View.VISIBLE);
			mStatusLayout.setVisibility(View.GONE);
		}

		for (Article article : articleList)
			mArticleListAdapter.add(article);

		mArticleListAdapter.notifyDataSetChanged();
		mPullToRefreshView.onRefreshComplete();
	}

	public void onRefreshButtonClick(View v) {
		checkNetworkAndRetrieve();
	}

	/**
	 * True for any connected active network, roaming or not; false when there is none.
	 */
	private boolean haveInternet() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

		if (info == null || !info.isConnected()) {
			return false;
		}
		if (info.isRoaming()) {
			return true;
		}

		return true;
	}

	/** Requests the next page of articles if there is any connectivity */
	private void checkNetworkAndRetrieve() {
		if (haveInternet()) {
			// With n pages shown, page n+1 is requested: at currentPage 2 page 3 is fetched, and
			// at 3 nothing is requested.
			if (currentPage > 0) {
				if (currentPage < MAX_PAGE) {
					setProgressBarIndeterminateVisibility(true);

					mRequestManager.addOnRequestFinishedListener(this);
					mRequestId = mRequestManager.getArticleList(currentPage + 1);
				}
			} else {
				setProgressBarIndeterminateVisibility(true);
				// Only the first load clears the adapter, so later pages are appended after the
				// existing rows.
				mArticleListAdapter.clear();
				mRequestManager.addOnRequestFinishedListener(this);
				mRequestId = mRequestManager.getArticleList(1);
			}
		} else {
			// No request is made, so a pull that led here is completed at once.
			mPullToRefreshView.onRefreshComplete();
			// With nothing loaded, the offline panel replaces the list; otherwise the loaded rows
			// stay and only a toast is shown.
			if (currentPage == 0) {
				mStatusLayout.setVisibility(View.VISIBLE);
				mPullToRefreshView.setVisibility(View.GONE);
			} else {
				Toast.makeText(this, "No network connection!",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Holds the loaded articles in order; row views are recycled and reuse the ViewHolder stored
	 * as their tag.
	 */
	class ArticleListAdapter extends ArrayAdapter<Article> {
		public ArticleListAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// New rows are inflated with a fresh ViewHolder and recycled ones reuse theirs, so the
			// view lookups run once per row view.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item, null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			try {
				viewHolder.populateViews(getItem(position));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Caches one row's views; populateViews fills them from an article, each time showing the feed
	 * container and hiding the ad container.
	 */
	class ViewHolder {
		private ImageView adsSpace;
		private LinearLayout cont_ads;
		private LinearLayout cont_feed;
		private ImageView image;
		private RelativeLayout imgLeft;
		private TextView pubdate;
		private TextView title;
		private ImageView vidIcon;
		private TextView publisher;

		public ViewHolder(View view) {
			adsSpace = (ImageView) view.findViewById(R.id.ads_image);
			cont_ads = (LinearLayout) view.findViewById(R.id.container_ads);
			cont_feed = (LinearLayout) view.findViewById(R.id.container_feed);

			publisher = (TextView) view.findViewById(R.id.feed_publisher);
			image = (ImageView) view.findViewById(R.id.feed_thumbnail);

			imgLeft = (RelativeLayout) view.findViewById(R.id.feed_left);

			pubdate = (TextView) view.findViewById(R.id.feed_pubdate);
			title = (TextView) view.findViewById(R.id.feed_title);
			vidIcon = (ImageView) view.findViewById(R.id.feed_thumbnail_vid);
		}

		public void populateViews(Article article) throws ParseException {

			title.setText(Html.fromHtml(article.title).toString());
			title.setTypeface(mFont, Typeface.BOLD);
			String prettyPubDate = mPrettyTime.format(mDateFormat
					.parse(article.pubdate));
			pubdate.setText(prettyPubDate);
			publisher.setText(article.publisher);

			// A value of five characters or fewer counts as no image, and the whole left thumbnail
			// block is hidden.
			if (article.image.length() > 5) {

				mImageLoader.displayImage(article.image, image, mImageOptions,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								// The thumbnail is transparent while loading, then made opaque and
								// faded in once the bitmap arrives.
								image.setAlpha(0);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								image.setAlpha(255);
								Animation anim = AnimationUtils.loadAnimation(
										SoshiHouseActivity.this,
										R.anim.fade_in);
								image.setAnimation(anim);
								anim.start();
							}
						});
				imgLeft.setVisibility(View.VISIBLE);
			} else {
				imgLeft.setVisibility(View.GONE);
			}

			// Same length rule as the image: more than five characters shows the video badge.
			if (article.youtube.length() > 5) {
				vidIcon.setVisibility(View.VISIBLE);
			} else {
				vidIcon.setVisibility(View.GONE);
			}

			cont_feed.setVisibility(View.VISIBLE);
			cont_ads.setVisibility(View.GONE);
		}
	}

	private int DPtoPixel(float dps) {
		return (int) (mScale * dps + 0.5f);
	}
}
