/*
 * Shows a dialog that lists newsstand languages as checkboxes and saves the ones chosen. The
 * constructor loads the stored settings; when they hold at most one entry, a GetLanguagesThread
 * fetches the list once a token is available, and its onCompleted callback appends the results and
 * rebuilds the checkboxes. UI work is posted through a Handler created in the constructor, so
 * worker callbacks reach the views on that thread. langSelected counts checked boxes and controls
 * whether OK is enabled; OK writes each box state back into its LanguageSetting, saves the list
 * and marks the newsstand as initialized.
 */
package it.brinotor.newsstand.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.hd.TranslucentDialog;
import it.brinotor.newsstand.store.StoreService.LanguageSetting;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.HashMap;
import java.util.Vector;

public class NewsStandLanguageDialog extends TranslucentDialog implements View.OnClickListener, 
																		  CompoundButton.OnCheckedChangeListener,
																		  GetLanguagesThread.GetLanguagesListener {
	private Button okButton;
	private Button cancelButton;
	private Context mContext;
	/**
	 * Count of currently checked boxes, changed only in onCheckedChanged; it starts at 0 and grows
	 * as restored active boxes are checked while the list is built.
	 */
	private int langSelected;
	private Vector<LanguageSetting> languages;
	/**
	 * Maps each setting to its checkbox; the same setting is also set as the checkbox tag, which
	 * saveLanguages reads back.
	 */
	private HashMap<LanguageSetting, CompoundButton> checkboxes;
	private GetLanguagesThread languagesThread;
	private Handler mhandler;
	private String mToken;
	
	public NewsStandLanguageDialog(Context context, boolean fromSettings) {
		super(context, fromSettings ? R.style.TranslucentDialog : R.style.Dialog_BgBluStyle, fromSettings);
		langSelected = 0;
		mContext = context;
		languages = StoreUtils.loadLanguageSettings(context);
		checkboxes = new HashMap<LanguageSetting, CompoundButton>();
		mhandler = new Handler();
		// Opened from settings, the dialog uses the translucent style with a title bar and closes
		// on an outside touch; otherwise it is a blue, untitled dialog that cannot be cancelled.
		if (fromSettings) {			
			setContentView(R.layout.newsstand_settings_dialog);
		
			setCloseAllOnTouchOutside(true);
			TitleBarHandler handler = TitleBarHandler.createHandler(this);
			if (handler!=null){
				handler.setBackButton(R.string.back,new android.view.View.OnClickListener(){					
					@Override
					public void onClick(View v) {
						dismiss();
					}					
				});
				handler.setTitle(R.string.newsstand);
				handler.closeHandler();
			}
		} else {
			setNoTitleFeature();
			setCancelable(false);
			
			getWindow().setBackgroundDrawableResource(R.drawable.ns_blu_dialog_bg);
			setContentView(R.layout.newsstand_language_dialog);
		}
					
		okButton = (Button)findViewById(R.id.NewsStandSettingsOK);
		okButton.setOnClickListener(this);
		cancelButton = (Button)findViewById(R.id.NewsStandSettingsCancel);
		cancelButton.setOnClickListener(this);
		
		// Zero or one stored entry means the list must be fetched; an empty list first gets an
		// "all" placeholder, so the all-languages choice exists before the fetch returns.
		if (languages.size() <= 1) {
			if (languages.isEmpty()) {
				languages.add(new LanguageSetting("all", "all", false));
			}
			mToken = GetToken.GETTOKENINSTANCE.getToken();
			if (mToken != null) {
				startThread();
			} else {
				// With no cached token, the token is refreshed and the fetch starts on success; on
				// failure nothing is started and the dialog stays without a list.
				GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {
					@Override
					public void onGetTokenSucceed() {
						mToken = GetToken.GETTOKENINSTANCE.getToken();
						startThread();
					}
					
					@Override
					public void onGetTokenError() {}
				});
			}
		} else {
			updateLanguageList();
		}
		
	}

	protected void onDone() {
		dismiss();
		// The flag is stored in the shared settings file after OK is pressed; commit writes it
		// synchronously.
		SharedPreferences prefs = mContext.getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0);
		prefs.edit().putInt("NEWSSTAND_INITIALIZED", 1).commit();
	}	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.NewsStandSettingsOK:
				saveLanguages();
				onDone();
				break;
			case R.id.NewsStandSettingsCancel:
				cancel();
				break;
		}
	}
	
	/**
	 * Keeps langSelected in step with the boxes and disables OK whenever the count falls below 1;
	 * for example, checking two boxes and then unchecking one gives 1, so OK stays enabled.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			langSelected++;
		} else {
			langSelected--;
		}
		if (okButton != null) {
			if (langSelected < 1) {
				okButton.setEnabled(false);
			} else {
				okButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Checking a box that is already checked fires no callback, so the counter is not doubled; OK
	 * is then enabled unless no box ended up checked.
	 */
	private void checkActiveLanguages() {
		for (LanguageSetting lang : languages) {
			if (lang.isActive()) {
				checkboxes.get(lang).setChecked(true);
			}
		}
		if (!okButton.isEnabled()) {
			okButton.setEnabled(true);
		}
		if (langSelected < 1) {
			okButton.setEnabled(false);
		}
	}
	
	/**
	 * Copies each checkbox state into its tagged setting, then saves the whole list, unchecked
	 * entries included.
	 */
	private boolean saveLanguages() {
		for (CompoundButton cb : checkboxes.values()) {
			if (cb.getTag() != null && cb.getTag() instanceof LanguageSetting) {
				((LanguageSetting)cb.getTag()).setActive(cb.isChecked());
			}
		}
		return StoreUtils.saveLanguageSettings(mContext, languages, true);
	}
	
	/**
	 * The null check means at most one fetch thread is started per dialog, even if startThread is
	 * reached twice.
	 */
	private void startThread() {
		if (languagesThread == null) {
			languagesThread = new GetLanguagesThread(mContext,
					mhandler, mToken, this);
			languagesThread.start();
		}
	}

	@Override
	public void onException(Exception exception) {
		showError();
	}
	
	private void updateLanguageList() {
		// Posted so the rebuild runs on the handler's thread even when it is called from the fetch
		// callback.
		mhandler.post(new Runnable() {
			
			@Override
			public void run() {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, 0, 10);
				ViewGroup languageList = (ViewGroup)findViewById(R.id.NewsStandLanguageList);
				// Clearing first lets the list be rebuilt after a fetch without duplicating rows.
				languageList.removeAllViews();
				ViewGroup allLangCheck = null;
				for (LanguageSetting lang : languages) {
					try {
						ViewGroup dialogContent = (ViewGroup)inflater.inflate(R.layout.newsstand_select_languages, null, false);
						TextView languageText = (TextView)dialogContent.getChildAt(0);
						// The "all" row is held back and added after the loop, so it always sits
						// at the bottom.
						if (lang.getId().equals("all")) {
							languageText.setText(mContext.getText(R.string.all_languages));
							allLangCheck = dialogContent;
						} else {
							languageText.setText(lang.getName());
							languageList.addView(dialogContent, lp);
						}
						CompoundButton cb = (CompoundButton)dialogContent.getChildAt(1);
						// The listener is set before setChecked, so each active setting fires
						// onCheckedChanged and is counted in langSelected.
						cb.setOnCheckedChangeListener(NewsStandLanguageDialog.this);
						cb.setTag(lang);
						cb.setChecked(lang.isActive());
						checkboxes.put(lang, cb);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				languageList.addView(allLangCheck, lp);
				checkActiveLanguages();
				hideProgressBar();
			}
			
			private void hideProgressBar() {
				View progressBarContainer = findViewById(R.id.languagesProgressBarContainer);
				if (progressBarContainer != null) {
					progressBarContainer.setVisibility(View.GONE);
				}
			}
		});
	}
	
	private void showError() {
		// The alert is posted to the handler's thread, while cancel runs at once on the calling
		// thread.
		mhandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
					.setMessage(mContext.getString(R.string.error));
				dialog.show();
			}
		});
		
		cancel();
	}

	@Override
	public void onCompleted(String json) { }

	@Override
	public void onCompleted(Vector<LanguageSetting> fetched) {
		// Fetched entries are appended after any existing ones, including the "all" placeholder,
		// and then the rows are rebuilt.
		languages.addAll(fetched);
		updateLanguageList();
	}

	@Override
	public void onHttpError(int errorCode, String message) {
		showError();		
	}
}
