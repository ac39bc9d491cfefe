/*
 * Progress dialog that uses the loading_default layout in a centered window; setLoadingText fills
 * in the text and shows the loading container.
 */
package la.mika.android.mywidget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import la.mika.android.R;

public class MyProgressDialog extends ProgressDialog {
	
	private TextView loadingText;
	private LinearLayout loadingLay;

	public MyProgressDialog(Context context,int theme) {
		super(context,theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_default);
		
		loadingText = (TextView) findViewById(R.id.loadingText);
		loadingLay = (LinearLayout) findViewById(R.id.loadingLay);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		
	}
	
	/**
	 * loadingText and loadingLay are assigned in onCreate, so this needs the dialog to have been
	 * shown first.
	 */
	public void setLoadingText(String text){
		loadingText.setText(text);
		loadingLay.setVisibility(View.VISIBLE);
	}
}
