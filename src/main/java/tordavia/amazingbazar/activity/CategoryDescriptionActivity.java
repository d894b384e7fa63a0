/*
 * Shows one business's details from the launching Intent's string extras, and lets the user dial
 * its number, open a fixed web page, and toggle like and wishlist flags on the server. onCreate
 * calls domapping, which binds the views, fills them through setvalues and then starts
 * GetLikeWishlist to load the current flags. A tap on the like or wishlist row starts LikeUpdate,
 * which posts a new value for one flag and the cached value of the other; a non-null reply starts
 * GetLikeWishlist again. The preferences keyed "liked" and "wishlist" are the cache shared by
 * these steps, and both tasks share one progress dialog.
 */
package tordavia.amazingbazar.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import tordavia.amazingbazar.R;
import tordavia.amazingbazar.common.ClsGeneral;
import tordavia.amazingbazar.common.Utilz;
import tordavia.amazingbazar.webservices.WebServices;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDescriptionActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created by whichever task runs first and then reused by both; each task shows it in
     * onPreExecute and dismisses it in onPostExecute.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Filled from Intent extras in setvalues, except like and wishlist, whose labels come from the
     * server reply in GetLikeWishlist.
     */
    private TextView businessName, totalview, contactNumber, address, contactprsonName, emailId, url, description, like, wishlist;
    /**
     * The backgrounds of likeimg and wishlistimg are swapped by GetLikeWishlist to match the flags
     * the server returns.
     */
    private ImageView image, likeimg, wishlistimg;
    private RatingBar ratingBar;
    private LinearLayout contactLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets a thread policy that permits every operation, so StrictMode reports nothing done on
        // the main thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        setContentView(R.layout.category_description_activity);

        // setStatusBarColor exists only from API 21, and it takes effect only when system bar
        // backgrounds are drawn and the translucent status flag is off, which the two lines before
        // it arrange.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        domapping();
    }


    /**
     * The views must be bound before setvalues writes to them. Any exception during setup is
     * logged, and the flag fetch at the end still runs because it sits outside the try block.
     */
    private void domapping() {


        try {
            Intent intent = getIntent();
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TextView actionbar_title = findViewById(R.id.toolbartext);
            actionbar_title.setText(intent.getStringExtra("businessName"));
            // Tints the back arrow black; SRC_ATOP recolours only the drawable's opaque pixels.
            final Drawable upArrow = getResources().getDrawable(R.drawable.back);
            upArrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            findViewById(R.id.call).setOnClickListener(this);
            businessName = findViewById(R.id.businessName);
            totalview = findViewById(R.id.totalview);
            contactNumber = findViewById(R.id.contactNumber);
            address = findViewById(R.id.address);
            contactprsonName = findViewById(R.id.contactprsonName);
            emailId = findViewById(R.id.emailId);
            url = findViewById(R.id.url);
            description = findViewById(R.id.description);
            like = findViewById(R.id.like);
            wishlist = findViewById(R.id.wishlist);
            image = findViewById(R.id.image);
            ratingBar = findViewById(R.id.ratingBar);
            contactLayout = findViewById(R.id.contactLayout);
            likeimg = findViewById(R.id.likeimg);
            wishlistimg = findViewById(R.id.wishlistimg);
            contactLayout.setOnClickListener(this);
            findViewById(R.id.callLayout).setOnClickListener(this);
            findViewById(R.id.sharefb).setOnClickListener(this);
            findViewById(R.id.likeLayout).setOnClickListener(this);

            findViewById(R.id.likeLayout).setOnClickListener(this);

            findViewById(R.id.wishlistlayout).setOnClickListener(this);

            // Runs only after every field above is assigned, because it writes into those views.
            setvalues(intent);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });


        } catch (Exception ex) {

            Log.e("businessName", ex.getMessage());
        }
        // Loads this user's like and wishlist flags for this vendor once the screen is built.
        new GetLikeWishlist().execute(WebServices.LIKEWISHLIST);
    }

    /**
     * Reads each extra by key. The empty catch means the first failure, such as a missing contact
     * number or a rating that does not parse, silently skips every view after it, including the
     * image.
     */
    private void setvalues(Intent intent) {
        try {
            businessName.setText(intent.getStringExtra("businessName"));
            totalview.setText("Total Views : " + intent.getStringExtra("totalview"));
            // An empty contact number hides the view instead of showing a blank line.
            if (intent.getStringExtra("contactNumber").equalsIgnoreCase("")) {
                contactNumber.setVisibility(View.GONE);
            } else {
                contactNumber.setText(intent.getStringExtra("contactNumber"));

            }
            address.setText((intent.getStringExtra("address")));
            contactprsonName.setText(intent.getStringExtra("contactprsonName"));
            emailId.setText(intent.getStringExtra("emailId"));
            url.setText(intent.getStringExtra("url"));
            description.setText(intent.getStringExtra("description"));
            // A rating extra of "3.5" sets three and a half stars; a non-numeric value throws
            // NumberFormatException, which the catch below absorbs.
            ratingBar.setRating(Float.parseFloat(intent.getStringExtra("rating")));
            if (intent.getStringExtra("image").length() > 0 && intent.getStringExtra("image") != "") {
                // Picasso fetches the image off the main thread and places it into the view when
                // it arrives.
                Picasso.with(this).load(intent.getStringExtra("image")).into(image);

            }
        } catch (Exception ex) {

        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.callLayout:
                try {
                    // ACTION_DIAL opens the dialer with the number filled in, so no call
                    // permission is needed. If no app handles it, startActivity throws and the
                    // toast below is shown.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + getIntent().getStringExtra("contactNumber")));
                    startActivity(callIntent);
                } catch (Exception ex) {

                    Toast.makeText(this, "Phone facility not available on your device", Toast.LENGTH_SHORT).show();

                }

                break;

            case R.id.sharefb:
                // Opens a fixed page in whichever app handles ACTION_VIEW for this URI.
                Uri uri = Uri.parse("https://www.facebook.com/Example-Shop-100000000000000/?fref=ts");
                Intent intents = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intents);
                break;


            // Sends the opposite of the cached "liked" value with the cached "wishlist" value
            // unchanged, plus "like" to name the changed flag. For example, with liked=yes and
            // wishlist=no it runs execute(url, "no", "no", "like").
            case R.id.likeLayout:
                if (ClsGeneral.getPreferences(CategoryDescriptionActivity.this, "liked").equalsIgnoreCase("yes")) {
                    new LikeUpdate().execute(WebServices.LIKEWISHLIST, "no", ClsGeneral.getPreferences(CategoryDescriptionActivity.this, "wishlist"), "like");

                } else {


                    new LikeUpdate().execute(WebServices.LIKEWISHLIST, "yes", ClsGeneral.getPreferences(CategoryDescriptionActivity.this, "wishlist"), "like");

                }

                break;

            // Mirrors the like case: it flips only the cached "wishlist" value, keeps "liked" as
            // cached, and passes "wishlist" as the action.
            case R.id.wishlistlayout:
                if (ClsGeneral.getPreferences(CategoryDescriptionActivity.this, "wishlist").equalsIgnoreCase("yes")) {

                    new LikeUpdate().execute(WebServices.LIKEWISHLIST, ClsGeneral.getPreferences(CategoryDescriptionActivity.this, "liked"), "no", "wishlist");
                } else {

                    new LikeUpdate().execute(WebServices.LIKEWISHLIST, ClsGeneral.getPreferences(CategoryDescriptionActivity.this, "liked"), "yes", "wishlist");
                }

                break;
        }

    }

    /**
     * Posts one flag change. The params are, in order: the URL, liked, wishlist and the
     * like_wishlist action. An AsyncTask runs only once, so each execute gets a fresh instance and
     * a fresh parameter list.
     */
    private class LikeUpdate extends AsyncTask<String, Void, String> {
        /**
         * Stays null when the post throws, which makes onPostExecute skip the refresh.
         */
        String result1;
        //creating new arraylist
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        String like_wishlist;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created only on first use, so later tasks show the same instance
            // again.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(CategoryDescriptionActivity.this);
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            like_wishlist = params[3];

            try {

                nameValuePairs.add(new BasicNameValuePair("user_id", ClsGeneral.getPreferences(CategoryDescriptionActivity.this, "user_id")));
                nameValuePairs.add(new BasicNameValuePair("vender_id", getIntent().getStringExtra("vender_id")));
                nameValuePairs.add(new BasicNameValuePair("liked", params[1]));
                nameValuePairs.add(new BasicNameValuePair("wishlist", params[2]));
                nameValuePairs.add(new BasicNameValuePair("like_wishlist", params[3]));
                // Whatever this returns, including null, goes unchanged to onPostExecute.
                result1 = Utilz.executeHttpPost(params[0], nameValuePairs);




            } catch (Exception e) {
                e.printStackTrace();
            }
            return result1;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog closes either way; only a non-null reply starts the refetch.
            mProgressDialog.dismiss();
            if (s != null) {
                // Reload the like and wishlist state from the server
                new GetLikeWishlist().execute(WebServices.LIKEWISHLIST);
            }
        }
    }


    /**
     * Asks the server for this user's flags on this vendor with like_wishlist=get. It then
     * updates the icons, labels and cached preferences from the reply.
     */
    private class GetLikeWishlist extends AsyncTask<String, Void, String> {
        /**
         * Stays null if the post throws, so onPostExecute does nothing and the icons keep their
         * last state.
         */
        String result1;
        //creating new arraylist
        ArrayList<NameValuePair> namevaluepairs = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(CategoryDescriptionActivity.this);
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {


            // The "get" action asks for the stored flags instead of changing them.
            namevaluepairs.add(new BasicNameValuePair("like_wishlist", "get"));
            namevaluepairs.add(new BasicNameValuePair("user_id", ClsGeneral.getPreferences(CategoryDescriptionActivity.this, "user_id")));
            namevaluepairs.add(new BasicNameValuePair("vender_id", getIntent().getStringExtra("vender_id")));
            try {

                result1 = Utilz.executeHttpPost(params[0], namevaluepairs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result1;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            mProgressDialog.dismiss();

            if (s != null) {
                try {

                    JSONObject jsonObject = new JSONObject(s);
                    String success = jsonObject.getString("success");
                    String success_msg = jsonObject.getString("success_msg");
                    // The comparison ignores case, so "True" is also treated as success.
                    if (success.equalsIgnoreCase("true")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("last_record");
                        // Handles every record in turn. If several hold the same key, the last one
                        // decides both the cached value and the icon.
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                if (jsonObject1.has("id")) {
                                    jsonObject1.getString("id");
                                }

                                if (jsonObject1.has("user_id")) {
                                    jsonObject1.getString("user_id");
                                }

                                if (jsonObject1.has("vender_id")) {
                                    jsonObject1.getString("vender_id");
                                }

                                if (jsonObject1.has("liked")) {
                                    String liked = jsonObject1.getString("liked");
                                    // The value written here is what the next like tap reads to
                                    // choose the opposite value.
                                    ClsGeneral.setPreferences(CategoryDescriptionActivity.this, "liked", liked);
                                    // "yes" shows the dislike image and the liked label; any other
                                    // value restores the like image and label.
                                    if (liked.equalsIgnoreCase("yes")) {
                                        likeimg.setBackgroundResource(R.mipmap.dislike);
                                        like.setText(getResources().getString(R.string.liked));
                                    } else {
                                        likeimg.setBackgroundResource(R.mipmap.like);
                                        like.setText(getResources().getString(R.string.like));
                                    }

                                }

                                if (jsonObject1.has("wishlist")) {
                                    String wishlistt = jsonObject1.getString("wishlist");
                                    // The value written here is what the next wishlist tap reads
                                    // to choose the opposite value.
                                    ClsGeneral.setPreferences(CategoryDescriptionActivity.this, "wishlist", wishlistt);
                                    // "yes" shows the diswish image and the remove label; any
                                    // other value restores the add state.
                                    if (wishlistt.equalsIgnoreCase("yes")) {
                                        wishlistimg.setBackgroundResource(R.mipmap.diswish);
                                        wishlist.setText(getResources().getString(R.string.removefromwislst));
                                    } else {
                                        wishlistimg.setBackgroundResource(R.mipmap.wishlist_black);
                                        wishlist.setText(getResources().getString(R.string.addtowislist));
                                    }

                                }
                            }

                        } else {
                            // No record for this business: drop the flags cached from another one.
                            ClsGeneral.setPreferences(CategoryDescriptionActivity.this, "liked", "no");
                            ClsGeneral.setPreferences(CategoryDescriptionActivity.this, "wishlist", "no");
                        }

                    } else {
                        // On failure the server's own message is shown, and the cache and icons
                        // are left as they were.
                        Toast.makeText(CategoryDescriptionActivity.this, "" + success_msg, Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException ex) {
                    // A reply that is not valid JSON, or that lacks a required key, ends here with
                    // the cache and icons unchanged.
                    ex.printStackTrace();
                }
            }
        }
    }

}
