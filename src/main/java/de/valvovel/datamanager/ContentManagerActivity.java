package de.valvovel.datamanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ContentManagerActivity extends AppCompatActivity
        implements ContentManagerFragment.ContentManagerUpdateListener {

    private static final String TAG = ContentManagerActivity.class.getCanonicalName();
    private static final String EXTRA_TITLE = "de.valvovel.datamanager.EXTRA_TITLE";
    public static final String RESULT_INTENT_LANGUAGE = "de.valvovel.datamanager.EXTRA_LANG";

    public static final int RESULT_CODE_NO_UPDATES = 0;
    public static final int RESULT_CODE_UPDATED = 1;
    public static final int RESULT_CODE_DELETED = 2;

    private int resultCode = RESULT_CODE_NO_UPDATES;

    /**
     * Shows the ContentManagerActivity. Use the requestCode in onActivityResult() with a switch.
     *
     * @param context    value of context
     * @param baseUrl    the base URL of the backend
     * @param title      the title of the ActionBar
     * @param content    the OfflineContent object that shall be updated
     * @param language   the requested language code
     * @param requestCode, an arbitrary integer, e.g.: final private int mLangRequestCode = 1;
     */
    public static void showActivityForResult(final Activity context, String baseUrl,
                                             final String title, final OfflineContent content,
                                             final String language, final int requestCode) {
        Intent intent = new Intent(context, ContentManagerActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(ContentManagerFragment.EXTRA_BASE_URL, baseUrl);
        intent.putExtra(ContentManagerFragment.EXTRA_CONTENT, content);
        intent.putExtra(ContentManagerFragment.EXTRA_LANG, language);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content_manager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            final ContentManagerFragment fragment = new ContentManagerFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.setResult(resultCode, languageResult());
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(resultCode, languageResult());
        finish();
        super.onBackPressed();
    }

    /**
     * Both ways back return the language that is set now.
     */
    private Intent languageResult() {
        return new Intent().putExtra(RESULT_INTENT_LANGUAGE, DatamanagerApplication.getCurrentLanguage(this));
    }

    @Override
    public void setContentManagerResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
