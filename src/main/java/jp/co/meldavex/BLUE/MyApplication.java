/*
 * Application subclass that adds nothing to the inherited platform behaviour.
 */
package jp.co.meldavex.BLUE;

import android.app.Application;

public class MyApplication extends Application
{
}
