package com.quanolin.android.mobilesop.operations;

import android.app.Activity;

// PENDING: the merchandising document screen (../shared/merch.md).
public class MerchOperationActivity extends Activity {
}
