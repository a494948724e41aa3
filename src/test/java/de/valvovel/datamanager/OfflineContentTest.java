package de.valvovel.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OfflineContentTest {

    private static final String OLD = "2026-12-01T10:00:00+01:00";
    private static final String NEW = "2026-12-10T10:00:00+01:00";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File base;
    private OfflineContent content;

    private static String leaf(String modified, int size) {
        return String.format("{\"modified\": \"%s\", \"size\": %d}", modified, size);
    }

    private static String tree(String listA, String pkgB) {
        return "{\"modified\": \"" + OLD + "\", \"lang\": \"de\", \"languages\": [\"de\"], \"packages\": [{\"pkg\": {\"title\": \"Paket\"}}],"
                + " \"assets\": {\"list\": {\"modified\": \"" + OLD + "\", \"assets\": {\"a.txt\": " + listA + "}},"
                + " \"pkg\": {\"modified\": \"" + OLD + "\", \"assets\": {\"b.txt\": " + pkgB + "}}}}";
    }

    private static void write(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    @Before
    public void makeStore() throws IOException {
        base = temp.newFolder("files");
        write(new File(base, "assets.json"), tree(leaf(OLD, 3), leaf(OLD, 2)));
        write(new File(base, "assets/list.json"), "{\"modified\": \"" + OLD + "\", \"assets\": {\"a.txt\": " + leaf(OLD, 3) + "}}");
        write(new File(base, "assets/list/a.txt"), "abc");
        content = new OfflineContent(base);
    }

    @Test
    public void consistencyAndMissingFilesSkipPackagesAndCatchWrongSizesForAllOrAFolder() throws IOException {
        assertTrue(content.isLocalDirectoryConsistentWithMetadata("", true));
        // The top-level list filtered to a folder keeps its keys from the assets root
        assertTrue(content.isLocalDirectoryConsistentWithMetadata("list", true));
        assertTrue(content.getLocalFilesNotInJsonMetadata("list", true).isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("pkg", "pkg/b.txt")),
                content.getFilesMissingLocallyToMatchJsonMetadata("pkg", false, true).keySet());
        assertEquals(2, content.getSize(content.getFilesMissingLocallyToMatchJsonMetadata("pkg", false, true)));
        assertTrue("packages are skipped when checking all", content.getFilesMissingLocallyToMatchJsonMetadata("", true, true).isEmpty());

        write(new File(base, "assets/list/orphan.txt"), "x");
        assertEquals(Arrays.asList("list/orphan.txt"), content.getLocalFilesNotInJsonMetadata("", true));
        assertEquals(Arrays.asList("list/orphan.txt"), content.getLocalFilesNotInJsonMetadata("list", true));

        write(new File(base, "assets/list/a.txt"), "abcd");
        assertFalse(content.isLocalDirectoryConsistentWithMetadata("", true));
        assertEquals(new HashSet<>(Arrays.asList("list/a.txt")), content.getLocalFilesNotConsistentWithMetadata("", true).keySet());
        assertFalse(content.isLocalDirectoryConsistentWithMetadata("list", true));
        assertEquals(new HashSet<>(Arrays.asList("list/a.txt")), content.getLocalFilesNotConsistentWithMetadata("list", true).keySet());
    }

    @Test
    public void aPackageListOlderThanTheTopLevelEntryIsOutdated() throws IOException {
        write(new File(base, "assets.json"), tree(leaf(OLD, 3), leaf(NEW, 2)));
        write(new File(base, "assets/pkg.json"), "{\"modified\": \"" + OLD + "\", \"assets\": {\"b.txt\": " + leaf(OLD, 2) + "}}");
        assertEquals(new HashSet<>(Arrays.asList("pkg/b.txt")), content.getOutdatedFiles("pkg").keySet());
    }

    @Test
    public void contentMovesAndMergesBetweenStores() throws IOException {
        File otherBase = temp.newFolder("cache");
        write(new File(otherBase, "assets/pkg.json"), "{}");
        write(new File(otherBase, "assets/pkg/b.txt"), "bb");
        OfflineContent other = new OfflineContent(otherBase);

        assertTrue(content.moveContentFrom(other, "pkg"));
        assertEquals("bb", FileUtils.readFileToString(new File(base, "assets/pkg/b.txt"), StandardCharsets.UTF_8));
        assertTrue(new File(base, "assets/pkg.json").exists());
        assertFalse(new File(otherBase, "assets/pkg").exists());
        assertFalse("nothing left to move", content.moveContentFrom(other, "pkg"));

        write(new File(otherBase, "assets.json"), tree(leaf(NEW, 4), leaf(OLD, 2)));
        write(new File(otherBase, "assets/list/a.txt"), "abcd");
        assertTrue(content.mergeContent(other));
        assertEquals(4, new File(base, "assets/list/a.txt").length());
        assertTrue("merged files keep the others", new File(base, "assets/pkg/b.txt").exists());
        assertTrue(FileUtils.readFileToString(new File(base, "assets.json"), StandardCharsets.UTF_8).contains(NEW));

        // a file that cannot take its place fails the merge, and the list stays as it was
        String merged = FileUtils.readFileToString(new File(base, "assets.json"), StandardCharsets.UTF_8);
        write(new File(otherBase, "assets.json"), tree(leaf(NEW, 4), leaf(NEW, 2)));
        write(new File(otherBase, "assets/pkg/e.txt"), "e");
        write(new File(base, "assets/pkg/e.txt/kept.txt"), "x");
        assertFalse(content.mergeContent(other));
        assertEquals(merged, FileUtils.readFileToString(new File(base, "assets.json"), StandardCharsets.UTF_8));

        content.deletePath("pkg");
        assertFalse(new File(base, "assets/pkg").exists());
        assertFalse(new File(base, "assets/pkg.json").exists());
        content.delete();
        assertFalse(new File(base, "assets").exists());
        assertFalse(new File(base, "assets.json").exists());
    }

    @Test
    public void datesParseInEveryListedFormAndRejectMalformedOnes() throws ParseException {
        long utc = AssetUtils.parse("2016-05-03T10:01:12Z").getTime();
        assertEquals(utc, AssetUtils.parse("2016-05-03T10:01:12").getTime());
        assertEquals(utc - 7200000, AssetUtils.parse("2016-05-03T10:01:12+02:00").getTime());
        assertEquals(utc - 7200000, AssetUtils.parse("2016-05-03T10:01:12+02").getTime());
        assertEquals(utc - 7200000, AssetUtils.parse("2016-05-03T10:01:12+0200").getTime());
        assertEquals(utc + 3600000, AssetUtils.parse("2016-05-03T10:01:12-01:00").getTime());
        assertEquals(utc, AssetUtils.parse(AssetUtils.format(AssetUtils.parse("2016-05-03T10:01:12Z"))).getTime());
        try {
            AssetUtils.parse("2016-05");
            fail("a malformed date must not parse");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void newerAndNewServerFilesAreFoundForUpdate() {
        JsonObject local = JsonParser.parseString(tree(leaf(OLD, 3), leaf(OLD, 2))).getAsJsonObject().getAsJsonObject("assets");
        JsonObject server = JsonParser.parseString("{\"list\": {\"modified\": \"" + OLD + "\", \"assets\": {\"a.txt\": " + leaf(NEW, 5)
                + ", \"c.txt\": " + leaf(OLD, 7) + "}}, \"pkg\": {\"modified\": \"" + OLD + "\", \"assets\": {\"b.txt\": " + leaf(OLD, 2) + "}}}")
                .getAsJsonObject();
        HashMap<String, AssetList.Asset> updated = AssetUtils.findUpdatedAssetsFromJsonNodes("", server, local);
        assertEquals(new HashSet<>(Arrays.asList("list/a.txt", "list/c.txt")), updated.keySet());
        assertEquals(5, updated.get("list/a.txt").size);

        assertEquals("a directory new to the app comes with its list", new HashSet<>(Arrays.asList("list", "list/a.txt", "list/c.txt", "pkg", "pkg/b.txt")),
                AssetUtils.findUpdatedAssetsFromJsonNodes("", server, null).keySet());

        // a file beside a folder stays a file, and entries without a date are skipped
        JsonObject mixed = JsonParser.parseString("{\"pkg\": {\"modified\": \"" + OLD + "\", \"assets\": {\"b.txt\": " + leaf(NEW, 2)
                + ", \"sub\": {\"modified\": \"" + OLD + "\", \"assets\": {\"c.txt\": " + leaf(OLD, 7) + ", \"d.txt\": {\"modified\": null, \"size\": 1}}}}}}")
                .getAsJsonObject();
        HashMap<String, AssetList.Asset> found = AssetUtils.findUpdatedAssetsFromJsonNodes("", mixed, null);
        assertEquals(new HashSet<>(Arrays.asList("pkg", "pkg/b.txt", "pkg/sub", "pkg/sub/c.txt")), found.keySet());
        assertEquals("pkg/b.txt", found.get("pkg/b.txt").getPath());
        assertEquals(2, found.get("pkg/b.txt").size);
    }

    @Test
    public void entriesWithoutADateAreLeftOutOfTheList() throws IOException {
        write(new File(base, "assets.json"), "{\"assets\": {\"list\": {\"modified\": \"" + OLD + "\", \"assets\": {\"a.txt\": " + leaf(OLD, 3)
                + ", \"x.txt\": {\"modified\": null, \"size\": 1}}}, \"undated\": {\"assets\": {}}}}");
        assertTrue(content.isLocalDirectoryConsistentWithMetadata("", true));
        assertTrue(content.getFilesMissingLocallyToMatchJsonMetadata("", true, true).isEmpty());
    }

    @Test
    public void assetNodesAreInsertedOrUpdatedInTheJsonTree() throws IOException {
        String path = new File(base, "assets.json").getPath();
        HashMap<String, AssetList.Asset> assets = new HashMap<>();
        assets.put("list/a.txt", new AssetList.Asset("list/a.txt", NEW, 9));
        assets.put("list/c.txt", new AssetList.Asset("list/c.txt", NEW, 4));
        assertTrue(AssetUtils.insertOrUpdateAssetNodeInJsonTree(path, assets));
        JsonObject list = JsonParser.parseString(FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("assets").getAsJsonObject("list").getAsJsonObject("assets");
        assertEquals(9, list.getAsJsonObject("a.txt").get("size").getAsInt());
        assertEquals(NEW, list.getAsJsonObject("c.txt").get("modified").getAsString());

        String before = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        HashMap<String, AssetList.Asset> topLevel = new HashMap<>();
        topLevel.put("d.txt", new AssetList.Asset("d.txt", NEW, 1));
        assertFalse(AssetUtils.insertOrUpdateAssetNodeInJsonTree(path, topLevel));
        HashMap<String, AssetList.Asset> unknown = new HashMap<>();
        unknown.put("nowhere/d.txt", new AssetList.Asset("nowhere/d.txt", NEW, 1));
        assertFalse(AssetUtils.insertOrUpdateAssetNodeInJsonTree(path, unknown));
        assertEquals(before, FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8));
    }

    @Test
    public void aPackageNodeIsComparedWithItsOwnList() throws IOException {
        write(new File(base, "assets/pkg.json"), "{\"modified\": \"" + OLD + "\", \"assets\": {\"b.txt\": " + leaf(NEW, 3) + "}}");
        HashMap<String, AssetList.Asset> changed = AssetUtils.compareToplevelJsonAndPackageNode(base.getPath(), "pkg");
        assertEquals(new HashSet<>(Arrays.asList("pkg", "pkg/b.txt")), changed.keySet());
        assertEquals(null, AssetUtils.compareToplevelJsonAndPackageNode(base.getPath(), "missing"));
    }

    @Test
    public void listsWithoutOptionalPartsStillRead() throws IOException {
        write(new File(base, "app.json"), "{\"modified\": \"" + OLD + "\", \"assets\": {}, \"packages\": [{\"pkg\": {\"title\": \"Paket\"}, \"untitled\": {}}]}");
        assertEquals(Collections.singletonMap("pkg", "Paket"), new AppAssetList(new File(base, "app").getPath()).getPackages());
        assertTrue(new GeoFenceAssetList(new File(base, "app").getPath()).getGeoMarkerList().isEmpty());
    }

    @Test
    public void aZipWithoutFolderEntriesUnpacksIntoItsFolders() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("sub/a.txt"));
            zip.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        new EmbeddedContent.Decompress(new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())), new File(base, "unzipped")).unzip();
        assertEquals("abc", FileUtils.readFileToString(new File(base, "unzipped/sub/a.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void sizesAreFormattedInWholeUnitsAndStorageTotalsCountAllBlocks() {
        assertEquals("1,023", de.valvovel.datamanager.FileUtils.formatSize(1023));
        assertEquals("4MB", de.valvovel.datamanager.FileUtils.formatSize(5000000));
        assertEquals("1,023KB", de.valvovel.datamanager.FileUtils.formatSize(1023 * 1024));

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        assertEquals(10 * de.valvovel.datamanager.FileUtils.getAvailableInternalMemorySize(), de.valvovel.datamanager.FileUtils.getTotalInternalMemorySize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        assertEquals(10 * de.valvovel.datamanager.FileUtils.getAvailableExternalMemorySize(), de.valvovel.datamanager.FileUtils.getTotalExternalMemorySize());
    }

    @Test
    public void onlyTheFolderItselfIsCutFromAPath() {
        assertEquals(Arrays.asList("a/b.mp3", "/other/data/x/c.mp3"), de.valvovel.datamanager.FileUtils.makeFilenamesRelativeTo(
                Arrays.asList(new File("/data/x/a/b.mp3"), new File("/other/data/x/c.mp3")), new File("/data/x")));
    }
}
