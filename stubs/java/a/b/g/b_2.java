// Stand-in for the support library's multidex Application base class (not served here): a plain Application.
package a.b.g;

import android.app.Application;

public class b_2 extends Application {
}
