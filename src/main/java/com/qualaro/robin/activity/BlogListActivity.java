/*
 * Lists blog articles and opens a chosen one in HTMLActivity. onCreate reads blog_id and
 * custom_article_css from the app config and wires list taps. It then calls fetchBlogArticles,
 * which picks the requests from the launch intent. An article_handle extra fetches that article
 * and opens its first result directly. The list request goes to loadArticles, which shows a
 * blocking progress dialog, fills the shared articles list and binds it to the list view. Each
 * article body passes through wrapHtml before it is sent as the "html" extra.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.BlogArticle;

import app.catalog.core.adapter.BlogListAdapter;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.MessageDialog;

import in.greenbee.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogListActivity extends LocalizationActivity {

    private ListView listView;
    private BlogListAdapter adapter;
    /**
     * Backing list for the adapter. loadArticles appends to it, and the click listener indexes it
     * by list position, so its order must match the adapter's order.
     */
    private List<BlogArticle> articles;
    /**
     * Stays empty if the config has no "blog" entry; the blog-wide URL then ends in an empty
     * blogId value. Every BlogArticle built here is stamped with this value rather than a value
     * from the response.
     */
    private String blogId = "";
    /**
     * When this is empty, the first wrapHtml call stores the built-in stylesheet here, and later
     * calls reuse it.
     */
    private String customCss = "";
    /**
     * Kept in a field so the network callbacks can close the dialog; each showProgressDialog call
     * replaces it with a new dialog.
     */
    private AlertDialog progressDialog;

    /**
     * Builds a dialog from the progress layout and makes it non-cancelable, so back press cannot
     * close it and only dismissProgressDialog does.
     */
    private void showProgressDialog() {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View progressDialogCustomView = inflater.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setView(progressDialogCustomView);
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate so that it is in place before the layout is
        // inflated.
        setLanguage(AppUtils.getLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_list);
        listView = findViewById(R.id.blog_listview);
        articles = new ArrayList<BlogArticle>();
        try {
            // Both keys are read with getString. If the second one is missing, blogId keeps the
            // value already read, customCss stays empty, and the exception is printed.
            if (AppSettings.appConfig.has("blog")) {
                JSONObject jsonObject = AppSettings.appConfig.getJSONObject("blog");
                blogId = jsonObject.getString("blog_id");
                customCss = jsonObject.getString("custom_article_css");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tapping an article with an empty body only calls setClickable(false) on the list and
        // opens nothing. Otherwise the wrapped body and the title go to HTMLActivity.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (articles.get(i).getBodyHtml().isEmpty()) {
                listView.setClickable(false);
            } else {
                Intent intent = new Intent(this, HTMLActivity.class);
                intent.putExtra("html", wrapHtml(articles.get(i).getBodyHtml()));
                intent.putExtra("title", articles.get(i).getTitle());
                startActivity(intent);
            }
        });

        /**Method to load the blog articles*/
        fetchBlogArticles();

        /**Track the screen view*/
        AppUtils.trackScreen(this, getResources().getString(R.string.title_blog_activity));
    }

    /**
     * Called only for an article_handle launch. It parses the response the same way loadArticles
     * does, but into a local list, and opens the first article. It shows no progress dialog and
     * does nothing on failure.
     */
    private void fetchArticleByUrl(String url) {
        ApiClient.send(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    List<BlogArticle> items = new ArrayList<BlogArticle>();
                    // A missing "articles" array or any missing field throws and is printed.
                    // Because the article is opened only after the loop, one bad entry means
                    // nothing is opened.
                    JSONArray jsonArray = result.getJSONArray("articles");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String id = jsonObject.getString("id");
                        String title = jsonObject.getString("title");
                        String date = jsonObject.getString("created_at");
                        String html = jsonObject.getString("body_html");
                        String author = jsonObject.getString("author");
                        // Articles with an "image" object carry its src, width and height;
                        // articles without one use the shorter constructor.
                        if (jsonArray.getJSONObject(i).has("image")) {
                            JSONObject articleImage = jsonArray.getJSONObject(i).getJSONObject("image");
                            String imageSrc = articleImage.getString("src");
                            int imageWidth = articleImage.getInt("width");
                            int imageHeight = articleImage.getInt("height");
                            BlogArticle entry = new BlogArticle(id, title, date, html, blogId, author, imageSrc, imageWidth, imageHeight);
                            items.add(entry);
                        } else {
                            BlogArticle entry = new BlogArticle(id, title, date, html, blogId, author);
                            items.add(entry);
                        }
                    }
                    // With three parsed articles only the first is opened; with none, nothing
                    // happens.
                    if (items.size() > 0) {
                        Intent intent = new Intent(BlogListActivity.this, HTMLActivity.class);
                        intent.putExtra("html", wrapHtml(items.get(0).getBodyHtml()));
                        intent.putExtra("title", items.get(0).getTitle());
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String response) {

            }
        });
    }

    private void fetchBlogArticles() {
        // Starts empty so that the finally block can tell whether a list request should be made.
        String url = "";
        try {
            // Default request for the whole blog by the configured blogId. It stays in effect when
            // there is no article_handle and blog_handle is empty.
            url = AppConstants.baseUrl + "/fetch_shopify_article?appid=" + AppConstants.appId + "&blogId=" + blogId;
            Intent intent = getIntent();
            if (intent != null) {
                // Without "article_handle" the "blog_handle" extra is read; the catch swallows a
                // missing one, and finally still loads whatever url holds at that point.
                if (intent.hasExtra("article_handle") && intent.getStringExtra("article_handle").length() > 0) {
                    // This branch leaves url set to the blog-wide URL, so the finally block also
                    // calls loadArticles, and the list loads behind the opened article.
                    String articleUrl = AppConstants.baseUrl + "/fetch_shopify_article?appid=" + AppConstants.appId
                            + "&handle=" + intent.getStringExtra("article_handle");
                    fetchArticleByUrl(articleUrl);
                } else {
                    if (intent.getStringExtra("blog_handle").length() > 0) {
                        // A non-empty blog_handle replaces the blogId request with one filtered by
                        // that handle.
                        url = AppConstants.baseUrl + "/fetch_shopify_article?appid=" + AppConstants.appId
                                + "&blog_handle=" + intent.getStringExtra("blog_handle");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Loading is skipped when url was never assigned, that is, when building the default
            // URL threw.
            if (url.length() > 0) {
                loadArticles(url);
            }
        }
    }

    /**
     * Wraps an article body in a full HTML document: doctype, UTF-8 charset, a device-width
     * viewport, customCss in the head, then the body. The default stylesheet caps element widths
     * at 100%, sets 15px text and adds div and paragraph spacing, with inner nested divs getting
     * no side padding.
     */
    private String wrapHtml(String rawHtml) {
        if(customCss.length() == 0){
            customCss = "<style>div,img,iframe,ul,li,p,body,table{max-width:100% !important; font-size:15px;} " +
            "div{margin-bottom: 20px; padding-left: 20px; padding-right: 20px;}" +
            "p{margin-bottom:20px; padding:0px;}" +
            "div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}" +
            "div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}" +
            "div > div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}</style>";
        }
        String html = "<!doctype html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />" + customCss + "</head><body>" + rawHtml + "</body></html>";
        String fixedHtml = html.replaceAll("\"//cdn.shopify", "\"https://cdn.shopify");
        return fixedHtml.replaceAll("src=\"//", "src=\"https://");
    }

    /**
     * Does nothing when no dialog has been created or it is already closed; any exception from
     * dismiss is printed.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadArticles(String url) {
        // The dialog is shown before the request, and both callbacks dismiss it before doing
        // anything else.
        showProgressDialog();
        ApiClient.send(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                dismissProgressDialog();
                try {
                    // Entries are appended to the shared list rather than replacing it, so entries
                    // already in it stay in front.
                    JSONArray jsonArray = result.getJSONArray("articles");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String id = jsonObject.getString("id");
                        String title = jsonObject.getString("title");
                        String date = jsonObject.getString("created_at");
                        String html = jsonObject.getString("body_html");
                        String author = jsonObject.getString("author");
                        if (jsonArray.getJSONObject(i).has("image")) {
                            JSONObject articleImage = jsonArray.getJSONObject(i).getJSONObject("image");
                            String imageSrc = articleImage.getString("src");
                            int imageWidth = articleImage.getInt("width");
                            int imageHeight = articleImage.getInt("height");
                            BlogArticle entry = new BlogArticle(id, title, date, html, blogId, author, imageSrc, imageWidth, imageHeight);
                            articles.add(entry);
                        } else if (!jsonArray.getJSONObject(i).has("image")) {
                            BlogArticle entry = new BlogArticle(id, title, date, html, blogId, author);
                            articles.add(entry);
                        }
                    }
                    // The adapter is created on the filled list and set on the ListView, and
                    // setItems is then given that same list.
                    adapter = new BlogListAdapter(BlogListActivity.this, articles);
                    listView.setAdapter(adapter);
                    adapter.setItems(articles);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String response) {
                // On failure a message dialog is shown. Confirming it finishes the screen;
                // cancelling leaves the empty list open.
                dismissProgressDialog();
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.show(BlogListActivity.this, getResources().getString(R.string.title_message_text),
                        getResources().getString(R.string.blog_error_message));
                messageDialog.setDialogListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }
}
