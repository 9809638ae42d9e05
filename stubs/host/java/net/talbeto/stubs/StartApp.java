/*
 * AppHost is called in order: new process and location before launch, waitForSales before reading
 * a screen. A marker with a snippet is labelled by the name of the sale whose id the snippet
 * holds, else by its title; show lays the window out at 720x1280 pixels, the configured 360x640 dp
 * at xhdpi's factor of two.
 */
package net.talbeto.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.talbeto.talbeto.R;
import net.talbeto.talbeto.activities.MapActivity;
import net.talbeto.talbeto.services.SaleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, the host's part and no more: runs the app under Robolectric as Android would, with
 * the stub server, a granted location permission and a device location; prints what the map
 * screen and then the list screen (opened through the drawer) show, and writes their screenshots
 * to target/. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        AppHost.newProcess();
        AppHost.giveLocation(Double.parseDouble(System.getProperty("start.lat", "30.2460")),
                Double.parseDouble(System.getProperty("start.lon", "-97.7680")));

        final Activity map = AppHost.launch();
        AppHost.waitForSales(map);
        SupportMapFragment fragment = (SupportMapFragment) ((MapActivity) map).getSupportFragmentManager().findFragmentById(R.id.map);
        StringBuilder markers = new StringBuilder();
        for (Marker marker : fragment.getMap().getMarkers()) {
            String label = marker.getSnippet() == null ? marker.getTitle()
                    : SaleService.getInstance().getSaleBySaleId(Integer.parseInt(marker.getSnippet())).name;
            markers.append("marker: ").append(label).append(" at ").append(marker.getPosition().latitude)
                    .append(", ").append(marker.getPosition().longitude).append('\n');
        }
        show(map, "map", markers.toString());

        ((NavigationView) map.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_list, 0);
        final Activity list = AppHost.follow(map);
        AppHost.waitForSales(list);
        show(list, "list", "");
    }

    private static void show(Activity activity, String name, String extra) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("==== " + activity.getClass().getSimpleName() + " ====");
        System.out.print(AppHost.screenText(activity));
        if (!extra.isEmpty()) {
            System.out.print(extra);
        }
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }
}
