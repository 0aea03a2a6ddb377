package stub;

import android.widget.TextView;

import com.branoza.paketci.Genel;
import com.branoza.paketci.MainActivity;
import com.branoza.paketci.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -B test -Dtest=Start): opens MainActivity in Robolectric, the app's host, on the
 * phone stand-in, with the local settings pointing at the SQL Server stand-in and a firm code that
 * sends EMEX notices to its stand-in. It also stands in for the larger program's sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TdsServer sqlServer = new TdsServer("restoran");
        new EmexServer().useAsProxy();
        Phone.camera();
        Phone.database("127.0.0.1:" + sqlServer.port(), "RESTORAN", "sa", "", "F1");
        Genel.GARSON_AD = "Kurye";
        Genel.GARSON_ID = 1;

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getTitle() + " - " + activity.getSupportActionBar().getSubtitle() + ": "
                + ((TextView) activity.findViewById(R.id.resultTextView)).getText());
    }
}
