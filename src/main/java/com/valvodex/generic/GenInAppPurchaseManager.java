package com.valvodex.generic;

import android.app.Activity;
import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.valvodex.billing.Billing;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The family's catalog of volumes (a plist at GenAppUtils.getCatalogURL()), the downloads of each
 * volume's metadata (thumbnails, puzzles info, index) and puzzles, and the purchases of paid
 * volumes through the billing service. Volume ids are the product ids. Results are posted through
 * GenNotificationCenter on the main thread.
 */
public class GenInAppPurchaseManager { // constants

    // Catalog keys: "Volumes" holds one dict per volume
    private static final String CATALOG_VOLUMES = "Volumes";
    private static final String CATALOG_PRODUCT_ID = "Product ID";
    private static final String CATALOG_NAME = "Name";
    private static final String CATALOG_INFO = "Info";
    private static final String CATALOG_PRICE = "Price";
    private static final String CATALOG_FREE = "Free";
    private static final String CATALOG_TABLET_ONLY = "Tablet only";
    private static final String CATALOG_BONUS = "Bonus";
    private static final String CATALOG_SMALL_URL = "Small thumbnail URL";
    private static final String CATALOG_LARGE_URL = "Large thumbnail URL";
    private static final String CATALOG_INFO_URL = "Puzzles info URL";
    private static final String CATALOG_VOLUME_URL = "Volume URL";
    private static final String CATALOG_DATE = "Date";

    // singleton
    private static GenInAppPurchaseManager sharedManager = null;

    /**
     * The metadata fetches of one volume: how many are still running, and whether one failed
     */
    private static class MetadataDownload {
        int running = 0;
        boolean failed = false;
    }

    private interface DataReceiver {
        boolean receive(byte[] data);
    }

    private GenURLConnection catalogConnection = null;
    private boolean restorePurchases = false;

    private final HashMap<String, MetadataDownload> metadataDownloads = new HashMap<String, MetadataDownload>();
    /**
     * Volumes whose last metadata fetch failed. They are not fetched again from the list until the
     * next catalog update or their own refresh, so that a missing server does not start a fetch loop.
     */
    private final HashSet<String> metadataFailures = new HashSet<String>();
    private final HashSet<String> productDownloads = new HashSet<String>();

    private GenInAppPurchaseManager() {
    }

    static public GenInAppPurchaseManager getSharedManager() {
        if (sharedManager == null) {
            sharedManager = new GenInAppPurchaseManager();
        }

        return sharedManager;
    }

    /**
     * Settles the purchases left pending with the billing service.
     */
    public void performTimedActions() {
        Log.i("In-App Purchase Manager: performTimedActions");
        for (GenVolumesManager.Volume volume : getFamily().getVolumes()) {
            if (volume.getIsPending()) {
                updateProductState(volume.getVolumeId());
            }
        }
    }

    /**
     * Downloads the catalog and creates or updates its volumes. With restorePurchases, the paid
     * volumes the billing service says are owned become purchased. Posts systemVolumesUpdated (from
     * the volumes manager) and systemCatalogUpdated, or systemCatalogUpdateFailure {error}.
     */
    public void synchronizeCatalog(boolean restorePurchases) {
        this.restorePurchases |= restorePurchases;
        // A running download answers this call too
        if (catalogConnection != null) {
            return;
        }
        final String uri = GenAppUtils.getCatalogURL();
        Log.i("In-App Purchase Manager: download catalog from URL: %s", uri);

        catalogConnection = new GenURLConnection("catalog", new GenURLConnection.OnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(String connectionId, boolean isSuccess, byte[] data) {
                catalogConnection = null;
                boolean restore = GenInAppPurchaseManager.this.restorePurchases;
                GenInAppPurchaseManager.this.restorePurchases = false;

                if (isSuccess && updateCatalog(data, restore)) {
                    Log.i("In-App Purchase Manager: catalog updated");
                    metadataFailures.clear();
                    GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdated", GenInAppPurchaseManager.this, null);
                } else {
                    Log.w("In-App Purchase Manager: catalog download error (URL:%s)", uri);
                    HashMap<String, String> userInfo = new HashMap<String, String>();
                    userInfo.put("error", GenericApplication.getAppContext().getString(R.string.GenCatalogUpdateErrorMessage));
                    GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdateFailure", GenInAppPurchaseManager.this, userInfo);
                }
            }
        });
        catalogConnection.execute(uri);
    }

    /**
     * True while any volume's metadata or puzzles are being downloaded.
     */
    public boolean isDownloadingProducts() {
        return !metadataDownloads.isEmpty() || !productDownloads.isEmpty();
    }

    public boolean isDownloadingProductMetadata(String id) {
        return metadataDownloads.containsKey(id);
    }

    /**
     * Fetches what the volume lacks of its thumbnails, puzzles info and index. Posts
     * systemProductUpdateBegin, then systemProductUpdateSuccess or systemProductUpdateFailure
     * {productId}. Nothing is posted while the volume is being fetched or after its last fetch
     * failed.
     */
    public void downloadProductMetadata(String id) {
        GenVolumesManager.Volume volume = getFamily().getVolumeWithId(id);
        if (volume == null || metadataDownloads.containsKey(id) || metadataFailures.contains(id)) {
            return;
        }
        fetchMetadata(volume, false);
    }

    /**
     * Fetches all of the volume's thumbnails, puzzles info and index again, posting as
     * downloadProductMetadata does.
     */
    public void synchronizeProduct(String id) {
        GenVolumesManager.Volume volume = getFamily().getVolumeWithId(id);
        if (volume == null || metadataDownloads.containsKey(id)) {
            return;
        }
        metadataFailures.remove(id);
        fetchMetadata(volume, true);
    }

    /**
     * Downloads the volume's puzzles and installs them. Posts systemProductDownloadSuccess
     * {productId} or systemProductDownloadFailure {productId, error}, at once for a volume that no
     * catalog has listed.
     */
    public void downloadMissingProduct(final String id, Activity activity) {
        final GenVolumesManager.Volume volume = getFamily().getVolumeWithId(id);
        if (productDownloads.contains(id)) {
            return;
        }
        if (volume == null) {
            Log.w("In-App Purchase Manager: product %s is in no catalog", id);
            postDownloadFailure(id);
            return;
        }
        final String uri = GenAppUtils.getFullServerURL(volume.getVolumeUrl());
        Log.i("In-App Purchase Manager: download product %s from URL: %s", id, uri);
        productDownloads.add(id);

        new GenURLConnection("product " + id, new GenURLConnection.OnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(String connectionId, boolean isSuccess, byte[] data) {
                productDownloads.remove(id);
                // installPuzzles posts systemVolumesUpdated itself
                if (isSuccess && volume.installPuzzles(data)) {
                    Log.i("In-App Purchase Manager: product %s downloaded", id);
                    HashMap<String, String> userInfo = new HashMap<String, String>();
                    userInfo.put("productId", id);
                    GenNotificationCenter.getSharedCenter().postNotification("systemProductDownloadSuccess", GenInAppPurchaseManager.this, userInfo);
                } else {
                    Log.w("In-App Purchase Manager: product download error (URL:%s)", uri);
                    postDownloadFailure(id);
                }
            }
        }).execute(uri);
    }

    /**
     * Downloads the current puzzles of the catalog's bonus volume, posting as
     * downloadMissingProduct does. While no catalog has listed it, the catalog is synchronized
     * first, and the volume that this catalog flags as bonus is downloaded.
     */
    public void downloadBonusProduct(final Activity activity) {
        final String bonusVolumeId = getFamily().getBonusVolumeId();
        if (bonusVolumeId == null) {
            return;
        }
        if (getFamily().getVolumeWithId(bonusVolumeId) != null) {
            downloadMissingProduct(bonusVolumeId, activity);
            return;
        }
        // Whether the catalog came or not, the download then ends in its success or failure
        GenNotificationCenter.Observer onCatalog = new GenNotificationCenter.Observer() {
            @Override
            public void onNotification(GenNotificationCenter.Notification notification) {
                GenNotificationCenter.getSharedCenter().removeObserver(this);
                String catalogBonusVolumeId = getFamily().getBonusVolumeId();
                downloadMissingProduct((catalogBonusVolumeId != null) ? catalogBonusVolumeId : bonusVolumeId, activity);
            }
        };
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", this, onCatalog);
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", this, onCatalog);
        synchronizeCatalog(false);
    }

    /**
     * Asks the billing service for the volume. Posts systemProductPurchaseSuccess {productId,
     * cancelled "true"|"false"} with its answer; a paid volume becomes purchased and its puzzles are
     * downloaded (see downloadMissingProduct).
     */
    public void purchaseProduct(String id, final Activity activity) {
        Log.i("In-App Purchase Manager: purchase product %s", id);
        Billing.purchase(id, new Billing.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String productId, boolean isPaid) {
                Log.i("In-App Purchase Manager: product %s %s", productId, isPaid ? "paid" : "not paid");
                GenVolumesManager.Volume volume = getFamily().getVolumeWithId(productId);
                if (isPaid && volume != null) {
                    volume.setIsPurchased(true);
                    volume.setIsPending(false);
                    getFamily().save();
                }
                postPurchase(productId, isPaid);
                if (isPaid && volume != null) {
                    downloadMissingProduct(productId, activity);
                }
            }
        });
    }

    /**
     * Asks the billing service whether the volume is owned: an owned one becomes purchased (and its
     * missing puzzles are downloaded), any other stops being pending. Posts
     * systemProductPurchaseSuccess {productId, cancelled}.
     */
    public void updateProductState(String id) {
        GenVolumesManager.Volume volume = getFamily().getVolumeWithId(id);
        if (volume == null) {
            return;
        }
        boolean isOwned = Billing.isOwned(id);
        volume.setIsPending(false);
        if (isOwned) {
            volume.setIsPurchased(true);
        }
        getFamily().save();
        postPurchase(id, isOwned);
        if (isOwned && volume.getIsMissing()) {
            downloadMissingProduct(id, null);
        }
    }

    private GenVolumesManager.Family getFamily() {
        return GenVolumesManager.getSharedManager().getFamily();
    }

    private void postDownloadFailure(String id) {
        HashMap<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("productId", id);
        userInfo.put("error", GenericApplication.getAppContext().getString(R.string.GenVolumeDownloadErrorMessage));
        GenNotificationCenter.getSharedCenter().postNotification("systemProductDownloadFailure", this, userInfo);
    }

    private void postPurchase(String id, boolean isPaid) {
        HashMap<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("productId", id);
        userInfo.put("cancelled", Boolean.toString(!isPaid));
        GenNotificationCenter.getSharedCenter().postNotification("systemProductPurchaseSuccess", this, userInfo);
    }

    private boolean updateCatalog(byte[] data, boolean restore) {
        GenVolumesManager.Family family = getFamily();
        try {
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(data);
            NSArray volumes = (NSArray) rootDict.objectForKey(CATALOG_VOLUMES);
            for (NSObject item : volumes.getArray()) {
                NSDictionary entry = (NSDictionary) item;
                String volumeId = getString(entry, CATALOG_PRODUCT_ID);
                if (volumeId.length() == 0) {
                    continue;
                }
                NSObject date = entry.objectForKey(CATALOG_DATE);
                GenVolumesManager.Volume volume = family.updateCatalogVolume(volumeId,
                        getString(entry, CATALOG_NAME), getString(entry, CATALOG_INFO), getString(entry, CATALOG_PRICE),
                        getBoolean(entry, CATALOG_FREE), getBoolean(entry, CATALOG_TABLET_ONLY), getBoolean(entry, CATALOG_BONUS),
                        getString(entry, CATALOG_SMALL_URL), getString(entry, CATALOG_LARGE_URL),
                        getString(entry, CATALOG_INFO_URL), getString(entry, CATALOG_VOLUME_URL),
                        (date instanceof NSDate) ? ((NSDate) date).getDate() : new Date(0));
                if (restore && !volume.getIsFree() && !volume.getIsPurchased() && Billing.isOwned(volumeId)) {
                    Log.i("In-App Purchase Manager: product %s restored", volumeId);
                    volume.setIsPurchased(true);
                }
            }
        } catch (Exception e) {
            Log.w("In-App Purchase Manager: bad catalog (%s)", e.getMessage());
            return false;
        }
        // Posts systemVolumesUpdated
        family.save();
        return true;
    }

    private static String getString(NSDictionary entry, String key) {
        NSObject value = entry.objectForKey(key);
        return (value != null) ? value.toString() : "";
    }

    private static boolean getBoolean(NSDictionary entry, String key) {
        NSObject value = entry.objectForKey(key);
        return (value instanceof NSNumber) && ((NSNumber) value).boolValue();
    }

    /**
     * Starts one fetch per item the volume lacks (all of them when all is set), or posts success at
     * once when there is nothing to fetch.
     */
    private void fetchMetadata(final GenVolumesManager.Volume volume, boolean all) {
        final String volumeId = volume.getVolumeId();
        MetadataDownload download = new MetadataDownload();
        metadataDownloads.put(volumeId, download);
        postMetadata("systemProductUpdateBegin", volumeId);

        if ((all || !volume.hasSmallThumbnail()) && !TextUtils.isEmpty(volume.getSmallUrl())) {
            fetchMetadataItem(volume, download, volume.getSmallUrl(), data -> {
                volume.setThumbnails(data, null);
                return true;
            });
        }
        if ((all || !volume.hasLargeThumbnail()) && !TextUtils.isEmpty(volume.getLargeUrl())) {
            fetchMetadataItem(volume, download, volume.getLargeUrl(), data -> {
                volume.setThumbnails(null, data);
                return true;
            });
        }
        if ((all || TextUtils.isEmpty(volume.getPuzzlesInfo())) && !TextUtils.isEmpty(volume.getInfoUrl())) {
            fetchMetadataItem(volume, download, volume.getInfoUrl(), data -> {
                volume.setPuzzlesInfo(new String(data, StandardCharsets.UTF_8));
                return true;
            });
        }
        if ((all || volume.getDate().before(volume.getCatalogDate())) && !TextUtils.isEmpty(volume.getVolumeUrl())) {
            fetchMetadataItem(volume, download, volume.getVolumeUrl(), volume::setIndex);
        }

        if (download.running == 0) {
            finishMetadata(volumeId, download);
        }
    }

    private void fetchMetadataItem(final GenVolumesManager.Volume volume, final MetadataDownload download, String url, final DataReceiver receiver) {
        final String uri = GenAppUtils.getFullServerURL(url);
        Log.d("In-App Purchase Manager: download metadata of %s from URL: %s", volume.getVolumeId(), uri);
        download.running++;
        // Results arrive on the main thread after every fetch of the volume has been started
        new GenURLConnection("metadata " + volume.getVolumeId(), new GenURLConnection.OnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(String connectionId, boolean isSuccess, byte[] data) {
                if (!isSuccess || !receiver.receive(data)) {
                    Log.w("In-App Purchase Manager: metadata download error (URL:%s)", uri);
                    download.failed = true;
                }
                download.running--;
                if (download.running == 0) {
                    finishMetadata(volume.getVolumeId(), download);
                }
            }
        }).execute(uri);
    }

    private void finishMetadata(String volumeId, MetadataDownload download) {
        metadataDownloads.remove(volumeId);
        if (download.failed) {
            metadataFailures.add(volumeId);
            postMetadata("systemProductUpdateFailure", volumeId);
        } else {
            postMetadata("systemProductUpdateSuccess", volumeId);
        }
    }

    private void postMetadata(String name, String volumeId) {
        HashMap<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("productId", volumeId);
        GenNotificationCenter.getSharedCenter().postNotification(name, this, userInfo);
    }
}
