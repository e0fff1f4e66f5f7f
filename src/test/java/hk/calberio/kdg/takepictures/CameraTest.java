/*
 * Robolectric tests drive the Camera activity and the photo album grid through their views and
 * shadows, with no real camera or gallery. The first test opens the album from Camera, puts a temp
 * file's path in ImageUtils.selectedPaths, answers with RESULT_OK and checks that the bytes reach
 * the output file. The second clicks the take-photo button, found by its label, and expects the
 * activity to finish. The third sets the static PhotoAlbumActivity.albums,
 * ImageUtils.selectedPaths and ImageUtils.maxSelection before building the child activity, then
 * ticks and unticks one cell. Those static fields persist between tests, and
 * albumPickFillsOutputFile only adds to selectedPaths without clearing it.
 */
package hk.calberio.kdg.takepictures;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.photoalbum.Album;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.Photo;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.photoalbum.PhotoAlbumChildActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /** The homework camera's album button: the picked photo is copied to the caller's output file. */
    @Test
    public void albumPickFillsOutputFile() throws Exception {
        // The permission is granted before the activity is built, so setup runs with CAMERA
        // already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File picked = File.createTempFile("picked", ".jpg");
        // Three known bytes let the last assertion compare content exactly, and createTempFile
        // leaves the output empty, so a match can only come from the copy.
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        File output = File.createTempFile("homework", ".jpg");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Camera.class)
                .putExtra(Camera.EXTRA_OUTPUT_FILE, output.getAbsolutePath()).putExtra("showAlbum", true);
        // setup() runs create, start and resume, so the views exist before the click.
        Camera camera = Robolectric.buildActivity(Camera.class, start).setup().get();

        camera.findViewById(R.id.view_photoalbum).performClick();
        // The intent Camera started is kept, because receiveResult below must be given that same
        // request to answer.
        Intent album = shadowOf(camera).getNextStartedActivity();
        assertEquals(PhotoAlbumActivity.class.getName(), album.getComponent().getClassName());
        // The album activity never runs here, so the path is added to selectedPaths directly to
        // act as the user's pick.
        ImageUtils.selectedPaths.add(picked.getAbsolutePath());
        // The data intent is empty, so the only pick available to Camera is the path in
        // selectedPaths.
        shadowOf(camera).receiveResult(album, Activity.RESULT_OK, new Intent());

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(output.toPath()));
    }

    /** The camera opened without an output file: the capture button takes the photo and closes the camera. */
    @Test
    public void captureWithoutOutputFileCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera camera = Robolectric.buildActivity(Camera.class, new Intent(RuntimeEnvironment.getApplication(), Camera.class)).setup().get();

        ArrayList<View> take = new ArrayList<>();
        // The button is found by its visible ds_take_photo text rather than by id, and get(0)
        // takes the first match.
        camera.getWindow().getDecorView().findViewsWithText(take, camera.getString(R.string.ds_take_photo), View.FIND_VIEWS_WITH_TEXT);
        take.get(0).performClick();
        // isFinishing() turns true once finish() has been called, which is how closing is
        // observed.
        assertTrue(camera.isFinishing());
    }

    /** At the one-photo limit of "Choose picture", unticking the ticked photo sets Done back to no count. */
    @Test
    public void albumUntickAtLimitResetsDone() throws Exception {
        File picked = File.createTempFile("picked", ".jpg");
        Photo photo = new Photo();
        photo.filePath = picked.getAbsolutePath();
        photo.uri = Uri.fromFile(picked);
        Album album = new Album();
        album.photos = new ArrayList<>(Collections.singletonList(photo));
        // One album holding one photo gives the child grid exactly one cell, at position 0.
        PhotoAlbumActivity.albums = new ArrayList<>(Collections.singletonList(album));
        ImageUtils.selectedPaths.clear();
        // The selection is cleared and the limit set to 1, so the first tick reaches the limit at
        // once.
        ImageUtils.maxSelection = 1;
        PhotoAlbumChildActivity child = Robolectric.buildActivity(PhotoAlbumChildActivity.class).setup().get();
        // The main looper is run for 200 ms so that posted work finishes before the grid and
        // button are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        GridView grid = child.findViewById(R.id.gridview);
        // getView(0, null, grid) inflates a fresh cell for position 0 that is not attached to the
        // grid, and clicks on it still change the Done button.
        View cell = grid.getAdapter().getView(0, null, grid);
        Button done = child.findViewById(R.id.bt);

        cell.findViewById(R.id.image).performClick();
        assertEquals("Done(1)", done.getText().toString());
        cell.findViewById(R.id.image).performClick();
        // After the second click the count is 0, and the expected label carries no count in
        // brackets.
        assertEquals("Done", done.getText().toString());
        assertFalse(done.isEnabled());
    }
}
