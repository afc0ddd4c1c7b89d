/*
 * Shows one Article: onCreate sets up the shared ImageLoader, binds the views, applies a bundled
 * font, then takes the Article from the saved instance state or, failing that, from the launching
 * intent's extras under the same key, and calls populateFields. populateFields fills title, text
 * and publisher, shows the lead image and adds one thumbnail section per YouTube code. The options
 * menu gives a share provider an ACTION_SEND intent built from the same Article, and the button
 * handlers open its permalink or scroll to the end. mArticle is the shared state; each path that
 * reads it runs only after a null check.
 */
package com.dravanix.soshihouse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dravanix.soshihouse.configs.Extras;
import com.dravanix.soshihouse.models.Article;

public class SoshiHouseContentActivity extends SherlockActivity 
{
	private TextView mTextTitle, mTextContent, mTextDetails;
	private ImageView mImage;
	private LinearLayout mVideoContent, mVideoHeader, mAdBar;
	private ScrollView mScrollView;
	private Article mArticle;
	private DisplayImageOptions mImageOptions;
	private ImageLoader mImageLoader;
	private float mScale;
	private LayoutInflater linflater;
    
    private Typeface font;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_view);
        
        // Memory and disc caching become the loader's default options, so the later displayImage
        // calls, which pass no options, use them.
        mImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.build();
		mImageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.defaultDisplayImageOptions(mImageOptions)
			.build();
		// The loader must be initialised here, before populateFields calls displayImage further
		// down in onCreate.
		mImageLoader.init(config);
        
        // Screen density kept for DPtoPixel's dp-to-pixel conversion.
        mScale = getResources().getDisplayMetrics().density;
        linflater = getLayoutInflater();
        
        mTextTitle = (TextView) findViewById(R.id.cv_title);
        mTextContent = (TextView) findViewById(R.id.cv_content);
        mTextDetails = (TextView) findViewById(R.id.cv_details);
        mImage = (ImageView) findViewById(R.id.cv_image_main);
        mVideoHeader = (LinearLayout) findViewById(R.id.cv_video_header);
        mVideoContent = (LinearLayout) findViewById(R.id.cv_youtube_container);
        mAdBar = (LinearLayout) findViewById(R.id.cv_ad_bar);
        mScrollView = (ScrollView) findViewById(R.id.cv_scroll_view);
        // The ad bar starts hidden; only mIMAdListener's onAdRequestCompleted makes it visible.
        mAdBar.setVisibility(View.GONE);
        
        font = Typeface.createFromAsset(getAssets(), "NanumGothic.ttf");
		mTextTitle.setTypeface(font, Typeface.BOLD);
		mTextContent.setTypeface(font);
		mTextDetails.setTypeface(font);
		((TextView) findViewById(R.id.cv_video_header_title)).setTypeface(font);
		((TextView) findViewById(R.id.cv_video_header_desc)).setTypeface(font);

        // Saved state is checked first so a recreated activity keeps its Article; the intent
        // extras are only the fallback.
        if(savedInstanceState == null) 
        {
            mArticle = null;
        } 
        else 
        {
            mArticle = savedInstanceState.getParcelable(Extras.INTENT_READ_ARTICLE_CONTENT);
        }

        if(mArticle == null) 
        {
            // We didn't get the Article from the instance state, see if there's one in the intent. 
            Bundle extras = getIntent().getExtras();
            mArticle = (extras != null) ? 
                extras.getParcelable(Extras.INTENT_READ_ARTICLE_CONTENT) : null;
        }

        populateFields();
    }
    
    //Action Provider Methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Create our menu from the resource XML.
        getSupportMenuInflater().inflate(R.menu.share_action_provider, menu);

        // Share the article title and link.
        MenuItem shareItem = menu.findItem(
                R.id.menu_item_share_action_provider_action_bar);
        ShareActionProvider shareActionProvider =
                (ShareActionProvider) shareItem.getActionProvider();
        // ShareActionProvider records chosen share targets in this file to rank them.
        shareActionProvider.setShareHistoryFileName("share_history.xml");
        // With no article there is nothing to share.
        if(mArticle != null)
            shareActionProvider.setShareIntent(createShareIntent());
        return true;
    }

    private Intent createShareIntent() 
    {    	
    	// The title may carry HTML markup or entities; fromHtml followed by toString reduces it to
    	// plain text for the subject line.
    	String title = Html.fromHtml(mArticle.title).toString();
    	
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title + " - Shared via SoshiHouse Android. ");
        shareIntent.putExtra(Intent.EXTRA_TEXT, mArticle.permalink);
        
        return shareIntent;
    }
    
    /**
     * Populate all the necessary fields and set 
     * criteria based on the Article object.
     */
    private void populateFields() 
    {
        if(mArticle != null) 
        {
        	mTextDetails.setText(mArticle.publisher);
        	mTextTitle.setText(Html.fromHtml(mArticle.title).toString());
        	// The content is decoded twice because it may be escaped HTML: a first pass turns
        	// "&lt;b&gt;Hi&lt;/b&gt;" into "<b>Hi</b>", and the second pass renders that markup
        	// down to "Hi".
        	mTextContent.setText(Html.fromHtml(Html.fromHtml(mArticle.content).toString()).toString());

        	// A URL of five characters or fewer, including an empty string, is treated as no image
        	// and the view is hidden.
        	if(mArticle.image.length() > 5)
        	{
        		mImageLoader.displayImage(mArticle.image, mImage);
        		mImage.setVisibility(View.VISIBLE);
        		
        		mImage.setOnClickListener(new View.OnClickListener() 
    			{
    				public void onClick(View v) 
    				{
    					Intent i = new Intent(SoshiHouseContentActivity.this, ImageViewerActivity.class);
    					// The viewer activity receives only the image URL, under
    					// INTENT_VIEW_IMAGE.
    					i.putExtra(Extras.INTENT_VIEW_IMAGE, mArticle.image);
    					startActivity(i);
    				}
    			});
        	}
        	else mImage.setVisibility(View.GONE);
        	
        	if(mArticle.youtube.length() > 5)
    		{
        		// Several codes share one field, separated by "||"; the pipes are escaped because
        		// a bare | means alternation in a regex. "abc||def" gives two sections, indexed 0
        		// and 1.
        		String[] ytcode = mArticle.youtube.split("\\|\\|");
        		
    			for(int x = 0; x < ytcode.length; x++)
    				addNewYoutube(ytcode[x], x);
    		}
        	else 
        	{
        		mVideoContent.setVisibility(View.GONE);
        		mVideoHeader.setVisibility(View.GONE);
        	}
        } 
        else 
        {
            mTextTitle.setText(R.string.cv_error_title);
            mTextContent.setText(R.string.cv_error_content);
        }
    }
    
    private void addNewYoutube(String ytcode, int pos)
    {
    	View vidView = linflater.inflate(R.layout.content_video_section, null);
		// Each section's view id is its index in the list, so sections get distinct ids 0, 1, 2
		// and so on.
		vidView.setId(pos);
		
		mVideoContent.addView(vidView);
		
    	ImageView imgHolder = (ImageView) vidView.findViewById(R.id.cv_vid_img);
    	imgHolder.setImageResource(R.drawable.loading_img);
		// The placeholder stays until the thumbnail for this code loads from the YouTube image
		// host.
		mImageLoader.displayImage("http://img.youtube.com/vi/" + ytcode + "/1.jpg", imgHolder);
		imgHolder.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// ACTION_VIEW on the watch URL lets whatever app handles it, a YouTube app or a
				// browser, play the video.
				String url = "http://www.youtube.com/watch?v=" + ytcode;
		        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        startActivity(i);
			}
		});
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast truncates; at density 1.5, 7
     * dp gives 10.5 + 0.5 = 11.
     */
    private int DPtoPixel(float dps)
	{
		return (int) (mScale * dps + 0.5f);
	}

    @Override
    protected void onPause() 
    {
        super.onPause();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
    	// RESULT_OK is set before finishing so the calling activity receives it.
    	setResult(RESULT_OK);
    	this.finish();
    }
    
    public void onGoToSourceButtonClick(View v)
	{
        // With no article there is no source to open.
        if(mArticle == null)
            return;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(mArticle.permalink));
        startActivity(i);
	}
	
	public void onGoToBottomPressed(View v)
	{
		// FOCUS_DOWN scrolls the whole content to its end.
		mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}
    
    /** A basic action provider implementation which delegates
     *  to launching settings activity. */
    public static class SettingsActionProvider extends ActionProvider 
    {
        /**
         * One settings intent is shared by every instance; both the inflated button and the
         * default action launch it.
         */
        static final Intent sSettingsIntent =
            new Intent(android.provider.Settings.ACTION_SETTINGS);
        final Context mContext;

        public SettingsActionProvider(Context context) 
        {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() 
        {
            View view = LayoutInflater.from(mContext).inflate(
                    R.layout.settings_action_provider, null);

            ImageButton button = (ImageButton) view.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    mContext.startActivity(sSettingsIntent);
                }
            });
            return view;
        }

        @Override
        public boolean onPerformDefaultAction() 
        {
            mContext.startActivity(sSettingsIntent);
            return true;
        }
    }
    
    /**
	 * Listens for InMobi banner callbacks. When a banner is loaded,
	 * the ad bar is made visible.
	 */
	private IMAdListener mIMAdListener = new IMAdListener() 
	{

        @Override
        public void onAdRequestCompleted(IMAdView adView) 
        {
        	// Only a loaded banner reveals the bar; a failed request or any other event leaves it
        	// as it is.
        	mAdBar.setVisibility(View.VISIBLE);
        }

		@Override
        public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {}

		@Override
        public void onDismissAdScreen(IMAdView adView) {}

		@Override
        public void onLeaveApplication(IMAdView adView) {}

		@Override
        public void onShowAdScreen(IMAdView adView) {}
    };
}
