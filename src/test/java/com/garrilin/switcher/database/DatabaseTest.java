/*
 * Checks the app's Room DAOs through the database instance AppController hands out once AppHost
 * has started the application. The tests save image sources the way templates are saved,
 * combination sources with their layout rows, and gallery items. They then read each back through
 * the DAO queries. The assertions check which rows each query selects, in which order, and what
 * update and delete leave behind.
 */
package com.garrilin.switcher.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;


import com.garrilin.switcher.AppHost;
import com.garrilin.switcher.application.AppController;
import com.garrilin.switcher.database.dao.CombinationOptionsDao;
import com.garrilin.switcher.database.dao.GalleryDao;
import com.garrilin.switcher.database.dao.ImageSourceDao;
import com.garrilin.switcher.model.GalleryFolder;
import com.garrilin.switcher.model.GalleryItem;
import com.garrilin.switcher.model.Template;
import com.garrilin.switcher.model.TemplateCombination;
import com.garrilin.switcher.model.source.CombinationSource;
import com.garrilin.switcher.model.source.ImageSource;

/** The Room jobs the screens rest on, through the database the Application builds ("db-switcher"). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DatabaseTest {

    /**
     * Fetched again before every test from the started application.
     */
    private AppDatabase db;

    @Before
    public void startApp() throws Exception {
        // The application has to be started first, since the database instance is obtained from
        // AppController.
        AppHost.application();
        db = AppController.Companion.getDatabaseInstance();
    }

    /** As TemplateDetailsFragment saves a text image (shown) or an uploaded one (not shown on the dashboard). */
    private ImageSource saveFromTemplate(String id, boolean upload, boolean overlay) {
        Template template = new Template();
        template.setId(id);
        template.setType("image");
        template.setPosition(3);
        ImageSource source = new ImageSource(template);
        source.setOrder(template.getPosition());
        source.setUserUpload(upload);
        source.setShowOnDashboard(!upload);
        if (upload) {
            source.setOverlay(overlay);
            source.setUseAsFullscreen(!overlay);
        }
        source.setUid(db.imageSourceDao().insert(source));
        return source;
    }

    private static List<String> ids(List<ImageSource> sources) {
        // Keeps the query's row order, so list assertions check order as well as membership.
        List<String> ids = new ArrayList<>();
        for (ImageSource source : sources) ids.add(source.getId());
        return ids;
    }

    @Test
    public void savedImageIsListedForDashboardButUploadsAndBackgroundsAreNot() {
        // Three rows: a shown text image, an upload used as overlay, and an upload used
        // fullscreen. Only the first is listed for the dashboard, only the fullscreen upload is
        // listed as a background, and both uploads are listed as user uploads in insert order.
        ImageSource text = saveFromTemplate("text-1", false, true);
        saveFromTemplate("upload-overlay", true, true);
        saveFromTemplate("upload-background", true, false);
        ImageSourceDao dao = db.imageSourceDao();

        List<ImageSource> dashboard = dao.getAllForDashboard();
        assertEquals(Arrays.asList("text-1"), ids(dashboard));
        assertEquals(text.getUid(), dashboard.get(0).getUid());
        assertEquals(Integer.valueOf(3), dashboard.get(0).getOrder());
        assertEquals(Arrays.asList("upload-background"), ids(dao.getAllBackground()));
        assertEquals(Arrays.asList("upload-overlay", "upload-background"), ids(dao.getAllUserUploads()));
        // Gives a row for a saved id and null for an id that was never saved.
        assertNotNull(dao.existInDashboard("text-1"));
        assertNull(dao.existInDashboard("never-saved"));
    }

    @Test
    public void combinationOptionsAreReadBackBySourceId() {
        TemplateCombination.CombinationOption option = new TemplateCombination.CombinationOption();
        option.setNumberOfStreams(2);
        CombinationSource combination = new CombinationSource(option);
        long uid = db.combinationDao().insert(combination);
        // A second combination source with a layout row of its own, so the read-back below shows
        // that rows of another source are left out.
        long other = db.combinationDao().insert(new CombinationSource(option));
        CombinationOptionsDao optionsDao = db.combinationOptionsDao();
        for (String name : new String[] {"left", "right"}) {
            TemplateCombination.Combination layout = new TemplateCombination.Combination();
            layout.setName(name);
            layout.setWidth(640);
            layout.setSourceId(uid);
            optionsDao.insert(layout);
        }
        TemplateCombination.Combination foreign = new TemplateCombination.Combination();
        foreign.setName("foreign");
        foreign.setSourceId(other);
        optionsDao.insert(foreign);

        // The stored combination row reads back with the type "combination".
        assertEquals("combination", db.combinationDao().getByUid(uid).getType());
        List<TemplateCombination.Combination> read = optionsDao.getAll(uid);
        // Only the two layouts of uid come back, in insert order (left, then right), with their
        // width and source id kept.
        assertEquals(2, read.size());
        assertEquals("left", read.get(0).getName());
        assertEquals("right", read.get(1).getName());
        assertEquals(640, read.get(1).getWidth());
        assertEquals(Long.valueOf(uid), read.get(0).getSourceId());
    }

    @Test
    public void galleryItemsAreGroupedIntoFoldersWithCounts() {
        GalleryDao dao = db.galleryDao();
        dao.insert(new GalleryItem(null, "/v/a.mp4", "a.mp4", "video", 1L, "2024 Jan 01"));
        dao.insert(new GalleryItem(null, "/v/b.mp4", "b.mp4", "video", 2L, "2024 Jan 01"));
        dao.insert(new GalleryItem(null, "/v/c.mp4", "c.mp4", "video", 3L, "2024 Feb 02"));

        // Collected into a map so the assertion does not depend on the order of the folders: two
        // items share the first folder name and one has the second, which gives counts 2 and 1.
        Map<String, Long> counts = new HashMap<>();
        for (GalleryFolder folder : dao.getAllFolders()) counts.put(folder.getFolder(), folder.getCount());
        Map<String, Long> expected = new HashMap<>();
        expected.put("2024 Jan 01", 2L);
        expected.put("2024 Feb 02", 1L);
        assertEquals(expected, counts);
        assertEquals(1, dao.getAllFromFolder("2024 Feb 02").size());
        assertEquals("c.mp4", dao.getAllFromFolder("2024 Feb 02").get(0).getName());
    }

    @Test
    public void updateAndDeleteChangeOnlyTheirRow() {
        ImageSourceDao images = db.imageSourceDao();
        ImageSource kept = saveFromTemplate("kept", false, true);
        ImageSource moved = saveFromTemplate("moved", false, true);
        // The order changes from 3 to 7 on this row only, while the other row keeps the 3 set in
        // saveFromTemplate.
        moved.setOrder(7);
        images.update(moved);
        assertEquals(Integer.valueOf(7), images.getByUid(moved.getUid()).getOrder());
        assertEquals(Integer.valueOf(3), images.getByUid(kept.getUid()).getOrder());
        images.delete(moved);
        assertEquals(Arrays.asList("kept"), ids(images.getAll()));

        // a hidden upload (removeFromAdapter) stays, with its flag stored
        ImageSource upload = saveFromTemplate("upload", true, true);
        // Toggled and updated twice, so the final read proves the row stays and the false flag is
        // actually written, not merely left at a default.
        upload.setShowOnDashboard(true);
        images.update(upload);
        upload.setShowOnDashboard(false);
        images.update(upload);
        assertEquals(false, images.getByUid(upload.getUid()).getShowOnDashboard());

        // a combination goes with its options (CombinationSource.removeFromAdapter)
        long uid = db.combinationDao().insert(new CombinationSource(new TemplateCombination.CombinationOption()));
        TemplateCombination.Combination layout = new TemplateCombination.Combination();
        layout.setSourceId(uid);
        db.combinationOptionsDao().insert(layout);
        // deleteAll returns the number of option rows removed, 1 here; the options go before their
        // combination source, as in removeFromAdapter.
        assertEquals(1, db.combinationOptionsDao().deleteAll(uid));
        db.combinationDao().deleteById(uid);
        assertTrue(db.combinationDao().getAll().isEmpty());
        assertTrue(db.combinationOptionsDao().getAll(uid).isEmpty());

        GalleryDao gallery = db.galleryDao();
        GalleryItem item = new GalleryItem(null, "/v/a.mp4", "a.mp4", "video", 1L, "2024 Jan 01");
        // The uid from insert is needed for update and delete to match the row; after the delete
        // no folder is left to count.
        item.setUid(gallery.insert(item));
        item.setName("renamed.mp4");
        gallery.update(item);
        assertEquals("renamed.mp4", gallery.getAll().get(0).getName());
        gallery.delete(item);
        assertTrue(gallery.getAllFolders().isEmpty());
    }
}
