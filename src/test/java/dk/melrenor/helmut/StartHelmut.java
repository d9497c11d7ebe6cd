package dk.melrenor.helmut;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Helmut under Robolectric as a device would, doing the host's part only: the launcher
 * starts LaunchActivity, the system dialog grants each permission, and the start follows into
 * CaptureActivity. Prints each screen reached and writes its screenshot. Not part of the test run
 * (surefire's default includes skip the name); see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHelmut {
    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        for (Object answered = null; shadowOf(launch).getLastRequestedPermission() != answered; ) {
            answered = Jobs.answerPermission(launch, true);
        }
        Jobs.await("the storage check", launch::isFinishing);
        show(launch);

        Intent next = shadowOf(launch).getNextStartedActivity();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        show(capture);
    }

    private static void show(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // <build dir>/test-classes/dk/melrenor/helmut/ -> <build dir>/screens/
        Path screens = Paths.get(StartHelmut.class.getResource("StartHelmut.class").toURI()).resolveSibling("../../../../screens");
        File png = screens.normalize().resolve(activity.getClass().getSimpleName() + ".png").toFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
