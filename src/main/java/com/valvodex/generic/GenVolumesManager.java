package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valvodex.generic.format.GenFormatSave;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The family's volumes and their puzzles, and the current and playing positions.
 * Built-in volumes are read from assets; catalog volumes keep their metadata in library.dat, their
 * state in <volumeId>/volume.dat and their puzzles in <volumeId>/<puzzleId>/data.xml. A puzzle's
 * save is <volumeId>/<puzzleId>/save.xml in every volume.
 */
public class GenVolumesManager {

    // Preferences holding the current and playing ids
    private static final String PREFS_NAME = "Library";
    private static final String CURRENT_VOLUME_ID = "currentVolumeId";
    private static final String CURRENT_PUZZLE_ID = "currentPuzzleId";
    private static final String PLAYING_VOLUME_ID = "playingVolumeId";
    private static final String PLAYING_PUZZLE_ID = "playingPuzzleId";

    // Files under the data dir
    private static final String LIBRARY_FILE = "library.dat";
    private static final String VOLUME_FILE = "volume.dat";
    private static final String DATA_FILE = "data.xml";
    private static final String SAVE_FILE = "save.xml";
    private static final String SMALL_THUMBNAIL_FILE = "small.png";
    private static final String LARGE_THUMBNAIL_FILE = "large.png";
    private static final String INFO_FILE = "info.txt";

    // The bonus volume's id until a catalog names it
    private static final String BONUS_VOLUME_ID = "bonus";

    // Format of a volume file's nextUpdateDate (server time, taken as UTC)
    private static final String UPDATE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // singleton
    private static GenVolumesManager sharedManager = null;

    private Family family = null;
    private IPuzzleProgressCalculator calculator = null;

    private GenVolumesManager() {
    }

    /**
     * Created lazily on first access; creation loads library.dat and every catalog volume's state.
     */
    public static GenVolumesManager getSharedManager() {
        if (sharedManager == null) {
            sharedManager = new GenVolumesManager();
            sharedManager.family = sharedManager.new Family();
            sharedManager.family.load();
        }
        return sharedManager;
    }

    public void setPuzzleProgressCalculator(IPuzzleProgressCalculator calculator) {
        this.calculator = calculator;
    }

    public Family getFamily() {
        return family;
    }

    /** Current and playing positions **/

    public String getCurrentVolumeId() {
        return getPreferences().getString(CURRENT_VOLUME_ID, null);
    }
    public void setCurrentVolumeId(String id) {
        setPreference(CURRENT_VOLUME_ID, id);
    }
    public String getCurrentPuzzleId() {
        return getPreferences().getString(CURRENT_PUZZLE_ID, null);
    }
    public void setCurrentPuzzleId(String id) {
        setPreference(CURRENT_PUZZLE_ID, id);
    }
    public Volume getCurrentVolume() {
        return family.getVolumeWithId(getCurrentVolumeId());
    }
    public Puzzle getCurrentPuzzle() {
        Volume volume = getCurrentVolume();
        return (volume != null) ? volume.getPuzzleWithId(getCurrentPuzzleId()) : null;
    }

    public String getPlayingVolumeId() {
        return getPreferences().getString(PLAYING_VOLUME_ID, null);
    }
    public void setPlayingVolumeId(String id) {
        setPreference(PLAYING_VOLUME_ID, id);
    }
    public String getPlayingPuzzleId() {
        return getPreferences().getString(PLAYING_PUZZLE_ID, null);
    }
    public void setPlayingPuzzleId(String id) {
        setPreference(PLAYING_PUZZLE_ID, id);
    }
    public Volume getPlayingVolume() {
        return family.getVolumeWithId(getPlayingVolumeId());
    }
    public Puzzle getPlayingPuzzle() {
        Volume volume = getPlayingVolume();
        return (volume != null) ? volume.getPuzzleWithId(getPlayingPuzzleId()) : null;
    }

    /** Helpers **/

    private SharedPreferences getPreferences() {
        return GenericApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // A null id removes the key
    private void setPreference(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    private void postVolumesUpdated() {
        GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
    }

    private static File getDataFile(String relativePath) {
        return new File(GenAppUtils.getDataDirRoot(), relativePath);
    }

    // The file's text, or null when there is no such file
    private static String readText(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("Volumes Manager: failed to read %s (%s)", file.getPath(), e.getMessage());
            return null;
        }
    }

    // Writes dir/fileName under the data dir, making the dir first
    private static void writeBytes(String dir, String fileName, byte[] bytes) throws IOException {
        File file = new File(GenAppUtils.makeDataDir(dir), fileName);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
        }
    }

    // Empty properties when the file is missing or unreadable
    private static Properties readProperties(String relativePath) {
        Properties properties = new Properties();
        File file = getDataFile(relativePath);
        if (file.isFile()) {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                Log.e("Volumes Manager: failed to read %s (%s)", relativePath, e.getMessage());
            }
        }
        return properties;
    }

    private static void writeProperties(String dir, String fileName, Properties properties) {
        File file = new File(GenAppUtils.makeDataDir(dir), fileName);
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        } catch (IOException e) {
            Log.e("Volumes Manager: failed to write %s (%s)", file.getPath(), e.getMessage());
        }
    }

    // "a,b,c" -> [a, b, c]; "" or null -> []
    private static ArrayList<String> splitList(String text) {
        ArrayList<String> result = new ArrayList<String>();
        if (text != null && text.length() > 0) {
            result.addAll(Arrays.asList(text.split(",")));
        }
        return result;
    }

    private static String textOrEmpty(String text) {
        return (text != null) ? text : "";
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The volumes of the family: the built-in ones first (registration order), then the catalog ones
     * (catalog order). The bonus volume is one of them but is left out of getVolumes().
     */
    public class Family {
        private final ArrayList<Volume> volumes = new ArrayList<Volume>();
        private final LinkedHashSet<String> hiddenIds = new LinkedHashSet<String>();
        private int builtinCount = 0;
        private String sortKey = "index";
        private String bonusVolumeId = BONUS_VOLUME_ID;
        // True while no catalog has been saved yet; volumes of the first catalog are not new
        private boolean isNew = true;

        private Family() {
        }

        /**
         * Volumes sorted by the sort key: "index", "isPurchased" or "name", "-" before one for
         * descending; ties keep the index order. Hidden volumes are listed; tablet-only ones are left
         * out on phones unless the settings show them.
         */
        public ArrayList<Volume> getVolumes() {
            boolean hideTabletOnly = GenAppUtils.isDevicePhone() && !GenSettingsActivity.getShowTabletVolumes();
            ArrayList<Volume> result = new ArrayList<Volume>();
            for (Volume volume : volumes) {
                if (volume.volumeId.equals(bonusVolumeId) || (hideTabletOnly && volume.tabletOnly)) {
                    continue;
                }
                result.add(volume);
            }

            boolean descending = sortKey.startsWith("-");
            String key = descending ? sortKey.substring(1) : sortKey;
            Comparator<Volume> comparator = null;
            if (key.equals("isPurchased")) {
                comparator = (a, b) -> Boolean.compare(a.isPurchased, b.isPurchased);
            } else if (key.equals("name")) {
                comparator = (a, b) -> a.name.compareToIgnoreCase(b.name);
            }
            // Any other key is the index order
            if (comparator != null) {
                Collections.sort(result, descending ? Collections.reverseOrder(comparator) : comparator);
            } else if (descending) {
                Collections.reverse(result);
            }
            return result;
        }

        public String getSortKey() {
            return sortKey;
        }

        public void setSortKey(String key) {
            sortKey = (key != null) ? key : "index";
            writeLibrary();
            postVolumesUpdated();
        }

        public Volume getVolumeAtIndex(int index) {
            ArrayList<Volume> sorted = getVolumes();
            return (index >= 0 && index < sorted.size()) ? sorted.get(index) : null;
        }

        /**
         * Any volume of the family, the bonus one included; null when none has this id.
         */
        public Volume getVolumeWithId(String id) {
            if (id == null) {
                return null;
            }
            for (Volume volume : volumes) {
                if (volume.volumeId.equals(id)) {
                    return volume;
                }
            }
            return null;
        }

        public void hideVolume(String id) {
            Log.d("Volumes Manager: hide volume %s", id);
            hiddenIds.add(id);
            writeLibrary();
            postVolumesUpdated();
        }

        public void unhideVolume(String id) {
            Log.d("Volumes Manager: unhide volume %s", id);
            hiddenIds.remove(id);
            writeLibrary();
            postVolumesUpdated();
        }

        /**
         * The number of listed volumes that are new, not purchased and not hidden.
         */
        public int getMoreVolumesCount() {
            int count = 0;
            for (Volume volume : getVolumes()) {
                if (volume.isNew && !volume.isPurchased && !volume.getIsHidden()) {
                    count++;
                }
            }
            return count;
        }

        /**
         * The id of the catalog volume flagged bonus; before a catalog names one, the family's
         * default bonus id (the volume itself is then missing); null once a catalog lists that
         * volume unflagged.
         */
        public String getBonusVolumeId() {
            return bonusVolumeId;
        }

        /**
         * The bonus volume once it has puzzles installed, else null.
         */
        public Volume getBonusVolume() {
            Volume volume = getVolumeWithId(bonusVolumeId);
            return (volume != null && volume.getAvailablePuzzlesCount() > 0) ? volume : null;
        }

        /**
         * True until a catalog has been saved for the family.
         */
        public boolean isNew() {
            return isNew;
        }

        /**
         * Registers a volume shipped in assets (a volume file, see GenXmlParser): purchased, with its
         * puzzles installed. Registering an id twice keeps the first.
         */
        public void registerBuiltinVolume(String volumeId, String name, String assetPath) throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
            if (getVolumeWithId(volumeId) != null) {
                return;
            }
            Volume volume = new Volume(volumeId);
            volume.name = textOrEmpty(name);
            volume.isBuiltin = true;
            volume.isPurchased = true;

            AssetManager assets = GenericApplication.getAppContext().getAssets();
            try (InputStream stream = assets.open(assetPath)) {
                // The parser's list is shared and cleared by the next parse, so it is copied
                volume.puzzleIds = new ArrayList<String>(GenXmlParser.parsePuzzleIds(stream).getVolumePuzzleId());
            }
            try (InputStream stream = assets.open(assetPath)) {
                volume.builtinData = GenXmlParser.splitPuzzles(stream);
            } catch (TransformerException e) {
                throw new IOException(e);
            }

            volumes.add(builtinCount++, volume);
            Log.d("Volumes Manager: built-in volume %s registered with %d puzzles", volumeId, volume.puzzleIds.size());
        }

        /**
         * Creates or updates a catalog volume from its catalog entry and persists it. A volume that
         * first appears after the family's first catalog counts as new.
         */
        Volume updateCatalogVolume(String volumeId, String name, String info, String price, boolean isFree,
                                   boolean tabletOnly, boolean isBonus, String smallUrl, String largeUrl,
                                   String infoUrl, String volumeUrl, Date catalogDate) {
            Volume volume = getVolumeWithId(volumeId);
            if (volume == null) {
                volume = new Volume(volumeId);
                volume.isNew = !isNew;
                volumes.add(volume);
                Log.d("Volumes Manager: catalog volume %s added", volumeId);
            }
            volume.name = textOrEmpty(name);
            volume.info = textOrEmpty(info);
            volume.price = textOrEmpty(price);
            volume.isFree = isFree;
            volume.tabletOnly = tabletOnly;
            volume.smallUrl = textOrEmpty(smallUrl);
            volume.largeUrl = textOrEmpty(largeUrl);
            volume.infoUrl = textOrEmpty(infoUrl);
            volume.volumeUrl = textOrEmpty(volumeUrl);
            volume.catalogDate = (catalogDate != null) ? catalogDate : new Date(0);

            if (isBonus) {
                bonusVolumeId = volumeId;
            } else if (volumeId.equals(bonusVolumeId)) {
                bonusVolumeId = null;
            }

            volume.writeState();
            writeLibrary();
            return volume;
        }

        /**
         * Persists library.dat and every catalog volume's volume.dat, then posts systemVolumesUpdated.
         */
        void save() {
            for (Volume volume : volumes) {
                volume.writeState();
            }
            writeLibrary();
            isNew = (volumes.size() == builtinCount);
            postVolumesUpdated();
        }

        /**
         * library.dat: sortKey, hidden (ids), bonusVolumeId, volumes (catalog ids in catalog order)
         * and each catalog volume's entry as <volumeId>.<field>.
         */
        private void load() {
            Properties library = readProperties(LIBRARY_FILE);
            sortKey = library.getProperty("sortKey", "index");
            bonusVolumeId = library.getProperty("bonusVolumeId", BONUS_VOLUME_ID);
            hiddenIds.addAll(splitList(library.getProperty("hidden")));
            for (String volumeId : splitList(library.getProperty("volumes"))) {
                Volume volume = new Volume(volumeId);
                volume.readCatalog(library);
                volume.readState();
                volumes.add(volume);
            }
            isNew = (volumes.size() == builtinCount);
            Log.d("Volumes Manager: library loaded with %d catalog volumes", volumes.size() - builtinCount);
        }

        /**
         * Loads library.dat and the catalog volumes' volume.dat again (a restore rewrote them); the
         * built-in volumes stay.
         */
        void reload() {
            volumes.subList(builtinCount, volumes.size()).clear();
            hiddenIds.clear();
            load();
        }

        private void writeLibrary() {
            Properties library = new Properties();
            library.setProperty("sortKey", sortKey);
            library.setProperty("hidden", String.join(",", hiddenIds));
            if (bonusVolumeId != null) {
                library.setProperty("bonusVolumeId", bonusVolumeId);
            }
            ArrayList<String> catalogIds = new ArrayList<String>();
            for (Volume volume : volumes) {
                if (!volume.isBuiltin) {
                    catalogIds.add(volume.volumeId);
                    volume.writeCatalog(library);
                }
            }
            library.setProperty("volumes", String.join(",", catalogIds));
            writeProperties("", LIBRARY_FILE, library);
        }
    }

    /**
     * One volume: its catalog entry, its state and its puzzles. The index (puzzle ids) lists the
     * puzzles known; the available ones are those whose data is installed.
     */
    public class Volume {
        private final String volumeId;
        private String name = "";
        private String info = "";
        private String price = "";
        private String smallUrl = "";
        private String largeUrl = "";
        private String infoUrl = "";
        private String volumeUrl = "";
        private boolean isBuiltin = false;
        private boolean isFree = false;
        private boolean tabletOnly = false;
        private boolean isPurchased = false;
        private boolean isPending = false;
        private boolean isNew = false;
        private Date date = new Date(0);
        private Date updateDate = new Date(0);
        private Date catalogDate = new Date(0);
        // The index: ids of the puzzles known, in volume order
        private ArrayList<String> puzzleIds = new ArrayList<String>();
        // Built-in volumes: each puzzle's data, in index order
        private ArrayList<String> builtinData = null;
        // Available puzzles, loaded on first use
        private ArrayList<Puzzle> puzzles = null;
        private boolean progressCalculated = false;
        private int completed = 0;
        private boolean isStarted = false;

        private Volume(String volumeId) {
            this.volumeId = volumeId;
        }

        public String getVolumeId() {
            return volumeId;
        }
        public String getName() {
            return name;
        }
        public String getInfo() {
            return info;
        }
        public String getPrice() {
            return price;
        }

        /**
         * The available puzzles in volume order.
         */
        public ArrayList<Puzzle> getPuzzles() {
            loadPuzzles();
            return new ArrayList<Puzzle>(puzzles);
        }

        public Puzzle getPuzzleAtIndex(int index) {
            loadPuzzles();
            return (index >= 0 && index < puzzles.size()) ? puzzles.get(index) : null;
        }

        public int getPuzzlesCount() {
            return puzzleIds.size();
        }

        public int getAvailablePuzzlesCount() {
            loadPuzzles();
            return puzzles.size();
        }

        public int getCompleted() {
            if (!progressCalculated) {
                calculateProgress();
            }
            return completed;
        }

        /**
         * Reads every available puzzle's save again and recounts the solved and started ones.
         */
        public void calculateProgress() {
            loadPuzzles();
            completed = 0;
            isStarted = false;
            for (Puzzle puzzle : puzzles) {
                puzzle.calculateProgress();
                if (puzzle.isSolved) {
                    completed++;
                }
                if (puzzle.isSaved) {
                    isStarted = true;
                }
            }
            progressCalculated = true;
        }

        public Bitmap getSmallThumbnail() {
            return decodeThumbnail(SMALL_THUMBNAIL_FILE);
        }
        public Bitmap getLargeThumbnail() {
            return decodeThumbnail(LARGE_THUMBNAIL_FILE);
        }
        public boolean hasSmallThumbnail() {
            return getDataFile(volumeId + "/" + SMALL_THUMBNAIL_FILE).isFile();
        }
        public boolean hasLargeThumbnail() {
            return getDataFile(volumeId + "/" + LARGE_THUMBNAIL_FILE).isFile();
        }

        public String getSmallUrl() {
            return smallUrl;
        }
        public String getLargeUrl() {
            return largeUrl;
        }
        public String getInfoUrl() {
            return infoUrl;
        }
        public String getVolumeUrl() {
            return volumeUrl;
        }

        /**
         * The puzzles info text (info.txt), "" when none.
         */
        public String getPuzzlesInfo() {
            return textOrEmpty(readText(getDataFile(volumeId + "/" + INFO_FILE)));
        }

        public boolean getIsPending() {
            return isPending;
        }
        public boolean getIsHidden() {
            return family.hiddenIds.contains(volumeId);
        }

        /**
         * Owned (purchased or free) but its puzzles are not all installed.
         */
        public boolean getIsMissing() {
            int available = getAvailablePuzzlesCount();
            return (isPurchased || isFree) && (available == 0 || available < puzzleIds.size());
        }

        public boolean getIsPurchased() {
            return isPurchased;
        }
        public boolean getIsFree() {
            return isFree;
        }
        public boolean getIsNew() {
            return isNew;
        }
        public boolean getIsStarted() {
            if (!progressCalculated) {
                calculateProgress();
            }
            return isStarted;
        }
        public boolean getTabletOnly() {
            return tabletOnly;
        }

        /**
         * The next update of the volume's puzzles (bonus volume), from its file's nextUpdateDate.
         */
        public Date getUpdateDate() {
            return updateDate;
        }

        /**
         * The catalog date of the index held; older than getCatalogDate() when the index is stale.
         */
        public Date getDate() {
            return date;
        }
        public Date getCatalogDate() {
            return catalogDate;
        }

        /** Catalog hooks (GenInAppPurchaseManager) **/

        /**
         * Writes small.png and large.png; a null one is left unchanged.
         */
        void setThumbnails(byte[] small, byte[] large) {
            try {
                if (small != null) {
                    writeBytes(volumeId, SMALL_THUMBNAIL_FILE, small);
                }
                if (large != null) {
                    writeBytes(volumeId, LARGE_THUMBNAIL_FILE, large);
                }
            } catch (IOException e) {
                Log.e("Volumes Manager: failed to save thumbnails of %s (%s)", volumeId, e.getMessage());
            }
        }

        void setPuzzlesInfo(String puzzlesInfo) {
            try {
                writeBytes(volumeId, INFO_FILE, textOrEmpty(puzzlesInfo).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e("Volumes Manager: failed to save puzzles info of %s (%s)", volumeId, e.getMessage());
            }
        }

        /**
         * Takes the puzzle ids of a volume file as the index; the index date becomes the catalog date
         * and the update date the file's nextUpdateDate (when it has one). False when unreadable.
         */
        boolean setIndex(byte[] volumeXml) {
            GenXmlParser.PuzzleIdsData ids;
            try {
                ids = GenXmlParser.parsePuzzleIds(new ByteArrayInputStream(volumeXml));
            } catch (Exception e) {
                Log.e("Volumes Manager: failed to read the index of %s (%s)", volumeId, e.getMessage());
                return false;
            }
            puzzleIds = new ArrayList<String>(ids.getVolumePuzzleId());
            date = catalogDate;
            if (ids.nextUpdateDate().length() > 0) {
                updateDate = parseUpdateDate(ids.nextUpdateDate());
            }
            puzzles = null;
            progressCalculated = false;
            writeState();
            return true;
        }

        /**
         * Writes each puzzle of a volume file as <volumeId>/<puzzleId>/data.xml, marks the volume
         * purchased, takes the file as the index (see setIndex) and posts systemVolumesUpdated.
         * False when the file is unreadable or a puzzle could not be written.
         */
        boolean installPuzzles(byte[] volumeXml) {
            try {
                ArrayList<String> ids = new ArrayList<String>(GenXmlParser.parsePuzzleIds(new ByteArrayInputStream(volumeXml)).getVolumePuzzleId());
                ArrayList<String> data = GenXmlParser.splitPuzzles(new ByteArrayInputStream(volumeXml));
                for (int i = 0; i < ids.size() && i < data.size(); i++) {
                    writeBytes(volumeId + "/" + ids.get(i), DATA_FILE, data.get(i).getBytes(StandardCharsets.UTF_8));
                }
                Log.d("Volumes Manager: %d puzzles installed in %s", data.size(), volumeId);
            } catch (Exception e) {
                Log.e("Volumes Manager: failed to install the puzzles of %s (%s)", volumeId, e.getMessage());
                return false;
            }
            isPurchased = true;
            isPending = false;
            isNew = false;
            setIndex(volumeXml);
            postVolumesUpdated();
            return true;
        }

        void setIsPending(boolean isPending) {
            this.isPending = isPending;
            writeState();
        }

        void setIsPurchased(boolean isPurchased) {
            this.isPurchased = isPurchased;
            if (isPurchased) {
                isNew = false;
            }
            writeState();
        }

        /** Helpers **/

        private Bitmap decodeThumbnail(String fileName) {
            File file = getDataFile(volumeId + "/" + fileName);
            if (!file.isFile()) {
                return null;
            }
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (IOException e) {
                Log.w("Volumes Manager: can't read %s (%s)", file.getPath(), e.getMessage());
                return null;
            }
        }

        private Puzzle getPuzzleWithId(String puzzleId) {
            if (puzzleId == null) {
                return null;
            }
            loadPuzzles();
            for (Puzzle puzzle : puzzles) {
                if (puzzle.puzzleId.equals(puzzleId)) {
                    return puzzle;
                }
            }
            return null;
        }

        // Builds the available puzzles from the index: the built-in data or the installed data.xml
        private void loadPuzzles() {
            if (puzzles != null) {
                return;
            }
            puzzles = new ArrayList<Puzzle>();
            for (int i = 0; i < puzzleIds.size(); i++) {
                String puzzleId = puzzleIds.get(i);
                String data;
                if (isBuiltin) {
                    data = (i < builtinData.size()) ? builtinData.get(i) : null;
                } else {
                    data = readText(getDataFile(volumeId + "/" + puzzleId + "/" + DATA_FILE));
                }
                if (data != null) {
                    puzzles.add(new Puzzle(this, puzzleId, data));
                }
            }
        }

        private Date parseUpdateDate(String text) {
            SimpleDateFormat format = new SimpleDateFormat(UPDATE_DATE_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(text);
            } catch (ParseException e) {
                Log.e("Volumes Manager: bad update date %s in %s", text, volumeId);
                return updateDate;
            }
        }

        private void readCatalog(Properties library) {
            String prefix = volumeId + ".";
            name = library.getProperty(prefix + "name", "");
            info = library.getProperty(prefix + "info", "");
            price = library.getProperty(prefix + "price", "");
            isFree = Boolean.parseBoolean(library.getProperty(prefix + "isFree"));
            tabletOnly = Boolean.parseBoolean(library.getProperty(prefix + "tabletOnly"));
            smallUrl = library.getProperty(prefix + "smallUrl", "");
            largeUrl = library.getProperty(prefix + "largeUrl", "");
            infoUrl = library.getProperty(prefix + "infoUrl", "");
            volumeUrl = library.getProperty(prefix + "volumeUrl", "");
            catalogDate = new Date(parseLong(library.getProperty(prefix + "catalogDate")));
        }

        private void writeCatalog(Properties library) {
            String prefix = volumeId + ".";
            library.setProperty(prefix + "name", name);
            library.setProperty(prefix + "info", info);
            library.setProperty(prefix + "price", price);
            library.setProperty(prefix + "isFree", Boolean.toString(isFree));
            library.setProperty(prefix + "tabletOnly", Boolean.toString(tabletOnly));
            library.setProperty(prefix + "smallUrl", smallUrl);
            library.setProperty(prefix + "largeUrl", largeUrl);
            library.setProperty(prefix + "infoUrl", infoUrl);
            library.setProperty(prefix + "volumeUrl", volumeUrl);
            library.setProperty(prefix + "catalogDate", Long.toString(catalogDate.getTime()));
        }

        /**
         * volume.dat: isPurchased, isPending, isNew, date and updateDate (ms), puzzles (the index ids).
         */
        private void readState() {
            Properties state = readProperties(volumeId + "/" + VOLUME_FILE);
            isPurchased = Boolean.parseBoolean(state.getProperty("isPurchased"));
            isPending = Boolean.parseBoolean(state.getProperty("isPending"));
            isNew = Boolean.parseBoolean(state.getProperty("isNew"));
            date = new Date(parseLong(state.getProperty("date")));
            updateDate = new Date(parseLong(state.getProperty("updateDate")));
            puzzleIds = splitList(state.getProperty("puzzles"));
        }

        // Built-in volumes keep no state
        private void writeState() {
            if (isBuiltin) {
                return;
            }
            Properties state = new Properties();
            state.setProperty("isPurchased", Boolean.toString(isPurchased));
            state.setProperty("isPending", Boolean.toString(isPending));
            state.setProperty("isNew", Boolean.toString(isNew));
            state.setProperty("date", Long.toString(date.getTime()));
            state.setProperty("updateDate", Long.toString(updateDate.getTime()));
            state.setProperty("puzzles", String.join(",", puzzleIds));
            writeProperties(volumeId, VOLUME_FILE, state);
        }
    }

    /**
     * One available puzzle: its header from its data, and its progress from its save.
     */
    public class Puzzle {
        private final Volume volume;
        private final String puzzleId;
        private final String data;
        private String name = "";
        private String variant = "";
        private String size = "";
        private String difficulty = "";
        private String model = "";
        private int dots = 0;
        private boolean progressCalculated = false;
        private boolean isSaved = false;
        private boolean isSolved = false;
        private int time = 0;
        private float progress = 0;

        private Puzzle(Volume volume, String puzzleId, String data) {
            this.volume = volume;
            this.puzzleId = puzzleId;
            this.data = data;
            readHeader();
        }

        public String getPuzzleId() {
            return puzzleId;
        }
        public String getName() {
            return name;
        }
        public String getVariant() {
            return variant;
        }
        public String getSize() {
            return size;
        }
        public String getDifficulty() {
            return difficulty;
        }
        public String getModel() {
            return model;
        }
        public int getDots() {
            return dots;
        }

        /**
         * The save.xml text, or null when the puzzle is not saved.
         */
        public String getSave() {
            return readText(getSaveFile());
        }

        /**
         * Drops the save.
         */
        public void clear() {
            File file = getSaveFile();
            if (file.isFile() && !file.delete()) {
                Log.e("Volumes Manager: failed to clear puzzle %s", puzzleId);
            }
            calculateProgress();
        }

        /**
         * Solved when the save says so or the progress is 1.
         */
        public boolean getIsSolved() {
            if (!progressCalculated) {
                calculateProgress();
            }
            return isSolved;
        }
        public boolean getIsSaved() {
            if (!progressCalculated) {
                calculateProgress();
            }
            return isSaved;
        }

        /**
         * The play time in seconds (the save's total).
         */
        public int getTime() {
            if (!progressCalculated) {
                calculateProgress();
            }
            return time;
        }

        /**
         * From 0 to 1, through the progress calculator.
         */
        public float getProgress() {
            if (!progressCalculated) {
                calculateProgress();
            }
            return progress;
        }

        public Bitmap getSmallThumbnail() {
            return null;
        }
        public Bitmap getLargeThumbnail() {
            return null;
        }

        private File getSaveFile() {
            return getDataFile(volume.volumeId + "/" + puzzleId + "/" + SAVE_FILE);
        }

        // Reads the save again: its solved flag and total, and the progress
        private void calculateProgress() {
            String save = getSave();
            isSaved = (save != null);
            isSolved = false;
            time = 0;
            progress = 0;
            if (save != null) {
                try {
                    GenFormatSave format = new GenFormatSave();
                    GenXmlParser.parse(new ByteArrayInputStream(save.getBytes(StandardCharsets.UTF_8)), format);
                    isSolved = format.isSolved();
                    time = format.getTotal();
                } catch (Exception e) {
                    Log.e("Volumes Manager: failed to read the save of puzzle %s (%s)", puzzleId, e.getMessage());
                }
                if (isSolved) {
                    progress = 1;
                } else if (calculator != null) {
                    progress = calculator.calculatePuzzleProgress(data, save);
                    isSolved = (progress >= 1);
                }
            }
            progressCalculated = true;
        }

        // Header fields of the data; a missing one stays "" (dots 0)
        private void readHeader() {
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
                XPath xpath = XPathFactory.newInstance().newXPath();
                name = xpath.evaluate("/*/header/name", document).trim();
                variant = xpath.evaluate("/*/header/code/@variant", document).trim();
                size = xpath.evaluate("/*/header/size", document).trim();
                difficulty = xpath.evaluate("/*/header/difficulty", document).trim();
                model = xpath.evaluate("/*/header/model", document).trim();
                String dotsText = xpath.evaluate("/*/header/dots", document).trim();
                dots = (dotsText.length() > 0) ? Integer.parseInt(dotsText) : 0;
            } catch (Exception e) {
                Log.e("Volumes Manager: failed to read the header of puzzle %s (%s)", puzzleId, e.getMessage());
            }
        }
    }
}
