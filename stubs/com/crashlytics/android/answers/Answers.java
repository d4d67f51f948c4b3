// Stand-in for Crashlytics Answers: a kit that does nothing here.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
