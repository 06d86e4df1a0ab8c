package com.quanolin.android.mobilesop.customers;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * The system's search service, as far as the search dialog needs it: Robolectric's own shadow knows
 * no searchable activity, this one reads the activity's android.app.searchable meta-data from the
 * manifest, as the system does.
 */
@Implements(SearchManager.class)
public class ManifestSearchManager extends ShadowSearchManager {

	@Implementation
	@Override
	protected SearchableInfo getSearchableInfo(ComponentName componentName) {
		try {
			Context context = RuntimeEnvironment.getApplication();
			ActivityInfo info = context.getPackageManager().getActivityInfo(componentName,
					PackageManager.GET_META_DATA);
			if (info.metaData == null || info.metaData.getInt("android.app.searchable") == 0)
				return null;
			XmlResourceParser xml = context.getResources().getXml(info.metaData.getInt("android.app.searchable"));
			return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
					ClassParameter.from(Context.class, context),
					ClassParameter.from(XmlPullParser.class, xml),
					ClassParameter.from(ComponentName.class, componentName));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
