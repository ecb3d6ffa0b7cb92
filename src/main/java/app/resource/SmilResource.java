package app.resource;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.cache.FileCache;
import app.playlist.Playlist;
import app.storage.FileUtils;
import app.util.Preconditions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manages a SMIL file.
 * This is a very simple implementation of the SMIL specification and is not intended to be fully compatible. It
 * fixes certain assumptions regarding the interpretation of the file to make implementation more straightforward.
 */
public final class SmilResource extends DownloadableResource {
    /**
     * Starts empty and holds the downloaded file decoded as a string once onLoaded has read it.
     */
    public String text;
    public Playlist playlist;
    /**
     * Stays 0 unless a <meta http-equiv="Refresh"> tag in <head> supplies a whole number of
     * seconds.
     */
    public int refreshSeconds = 0;
    public ResourceInfo playLogConfig;
    public ResourceInfo screenshotConfig;
    public FileCache layout;

    /**
     * Creates a new SmilResource instance.
     * @param url The URL of this SMIL file.
     * @throws IllegalArgumentException If parameters are invalid.
     */
    public SmilResource(String url, String mediaId, FileCache cacheInfo) {
        super(url, cacheInfo);
        text = "";
        playlist = null;
        playLogConfig = null;
        screenshotConfig = null;
        layout = null;
        // mediaId is only checked here, not stored; an empty id fails construction after the base
        // class is already set up.
        Preconditions.checkArgument(!mediaId.isEmpty());
    }

    /**
     * Parse a layout dimension string into a relative size (relative to the parent element's size)
     * @param str The layout string to parse, such as from a <region> tags "width" or "height" attribute.
     * @param parentDimension The size, in pixels, of this elements parent (used if the `str` contains a value in
     * pixels).
     * @return The relative float size (between 0 and 1) that matches the string.
     */
    public static float parseDimension(String str, float parentDimension) {
        // Required even for percentages, whose result ignores the parent size.
        Preconditions.checkArgument(parentDimension > 0f);

        float parsedAbsoluteValue;
        String lowercaseStr = str.toLowerCase();
        // Percent input is divided by 100 and px or bare numbers by the parent size, e.g. "50%"
        // gives 0.5 and "960px" with a parent of 1920 gives 0.5. Text that is not a number throws
        // NumberFormatException.
        if (lowercaseStr.endsWith("%")) {
            parsedAbsoluteValue = Float.valueOf(lowercaseStr.substring(0,lowercaseStr.lastIndexOf("%")));
            parentDimension = 100f;
        } else if (lowercaseStr.endsWith("px")) {
            parsedAbsoluteValue = Float.valueOf(lowercaseStr.substring(0,lowercaseStr.lastIndexOf("px")));
        } else {
            parsedAbsoluteValue = Float.valueOf(lowercaseStr);
        }
        return (parsedAbsoluteValue / parentDimension);
    }

    // Interface methods: Resource

    @Override
    public void onLoaded() {
        // Read the downloaded file from the cache, then parse it as SMIL.
        try {
            // A null read is turned into an exception so both failure paths end in setError and
            // leave state untouched.
            byte[] fileContents = app.resource.ResourceCache.readFile(url);
            if (fileContents == null)
                throw new RuntimeException("Couldn't load cache file for URL " + url);
            text = new String(fileContents);
            Log.i("TextResource", "Parsing text file successful: " + url);
        } catch (Exception e) {
            setError("Failed parsing text file! " + e.getMessage() + ". URL=" + url);
            return;
        }

        // State 2: loaded / ready, state 1: busy parsing
        state = 2;
        isBusy = false;
        errorMessage = "";

        // The block below marks the resource busy (state 1) while parsing and restores state 2
        // only when every step succeeds.
        if (state == 2) {
            state = 1;
            isBusy = true;

            // Parse SMIL file.
            try {
                // The text is encoded back to UTF-8 bytes because DocumentBuilder parses a stream,
                // not a string.
                InputStream is = new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8")));
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities where the parser allows turning them off
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) { }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(is);
                // Merging adjacent text nodes lets the getTextContent comparisons below see each
                // value as one string.
                doc.getDocumentElement().normalize();

                // Try to find a refresh interval for this SMIL file in a <meta http-equiv="Refresh"> tag.
                ArrayList<Element> metaTags = FileUtils.getElements(doc.getDocumentElement(), "meta", "head");
                for (Element element : metaTags) {
                    // The match is case-sensitive and only the first matching tag counts. Content
                    // that is not an integer fails the whole SMIL parse.
                    if (element.getAttribute("http-equiv").equals("Refresh")) {
                        refreshSeconds = Integer.valueOf(element.getAttribute("content"));
                        break;
                    }
                }

                // Try to find the URL to use for the PlayLog, if it is specified
                boolean foundSubscriptionList = false;
                // requireNode signals a missing path by throwing IllegalArgumentException, so the
                // exception is treated as "absent", not as an error.
                try {
                    FileUtils.requireNode(doc.getDocumentElement(), "head/metadata/x-server/subscriptionList");
                    foundSubscriptionList = true;
                } catch (IllegalArgumentException ignored) { }
                if (foundSubscriptionList) {
                    // Loop through each <subscription> and look for the URLs to report play log and screenshots to.
                    // These are indicated by a <type> element containing PlaylogCollection or ScreenshotReport.
                    ArrayList<Element> subscriptions = FileUtils.getElements(doc.getDocumentElement(), "subscription", "head/metadata/x-server/subscriptionList");
                    for (Element subscription : subscriptions) {
                        Element typeField = FileUtils.getChildElement(subscription, "type", null);
                        // Type names must match exactly. If two subscriptions share a type, the
                        // later one replaces the earlier.
                        if (typeField.getTextContent().equals("PlaylogCollection")) {
                            playLogConfig = new ResourceInfo();
                            playLogConfig.url = "";
                            playLogConfig.retryInterval = 0;
                            playLogConfig.refreshInterval = 0;
                            // Get playlog reporting URL, retry interval, and refresh interval
                            playLogConfig.url =  FileUtils.getChildElement(subscription,"action",null).getTextContent();
                            // A missing or non-integer interval aborts the whole parse, and
                            // setError then discards this half-filled config.
                            playLogConfig.refreshInterval = Integer.valueOf(FileUtils.getChildElement(subscription,"refreshInterval",null).getTextContent());
                            playLogConfig.retryInterval = Integer.valueOf(FileUtils.getChildElement(subscription,"retryInterval",null).getTextContent());
                        } else if (typeField.getTextContent().equals("ScreenshotReport")) {
                            screenshotConfig = new ResourceInfo();
                            screenshotConfig.url = "";
                            screenshotConfig.retryInterval = 0;
                            screenshotConfig.refreshInterval = 0;
                            screenshotConfig.url = FileUtils.getChildElement(subscription,"action",null).getTextContent();
                            screenshotConfig.refreshInterval = Integer.valueOf(FileUtils.getChildElement(subscription,"refreshInterval",null).getTextContent());
                            screenshotConfig.retryInterval = Integer.valueOf(FileUtils.getChildElement(subscription,"retryInterval",null).getTextContent());
                        }
                    }
                }
                if (playLogConfig == null) {
                    Log.w("SmilResource","Did not find type 'PlayLogCollection' in subscription data! Play log will not be available.");
                } else {
                    Log.i("SmilResource", "Successfully parsed SMIL play log config: URL = " + playLogConfig.url + ", refresh interval: " + playLogConfig.refreshInterval + ", retry interval: " + playLogConfig.retryInterval);
                }
                if (screenshotConfig == null) {
                    Log.w("SmilResource","Did not find type 'ScreenshotReport' in subscription data! Screenshot report will not be available.");
                } else {
                    Log.i("SmilResource", "Successfully parsed SMIL screenshot report config: URL = " + screenshotConfig.url + ", refresh interval: " + screenshotConfig.refreshInterval + ", retry interval: " + screenshotConfig.retryInterval);
                }

                // Try to find the resolution and background color that this SMIL file should be displayed in using
                // the <root-layout> tag. If it is not found, we will just use screen resolution and a black background.
                layout = new FileCache(21, false);
                layout.backgroundColor = "black";
                layout.regions = new ArrayList<>();
                boolean foundLayout = false;
                try {
                    FileUtils.requireNode(doc.getDocumentElement(), "head/layout");
                    foundLayout = true;
                } catch (IllegalArgumentException ignored) { }
                // Without both <layout> and <root-layout> no regions are read, and the fallback
                // below creates one full-screen region.
                if (foundLayout && FileUtils.hasNode(doc.getDocumentElement(),"root-layout","head/layout")) {
                    Log.i("SmilResource","parseSmil: found root-layout");
                    // Get background color, if it is set
                    Element rootLayout = FileUtils.getChildElement(doc.getDocumentElement(),"root-layout","head/layout");
                    if (rootLayout.hasAttribute("backgroundColor")) {
                        // backgroundColor takes precedence over background-color when both are
                        // present.
                        layout.backgroundColor = rootLayout.getAttribute("backgroundColor");
                    } else if (rootLayout.hasAttribute("background-color")) {
                        layout.backgroundColor = rootLayout.getAttribute("background-color");
                    }
                    // Get width and height, if both are set
                    int width = 0;
                    int height = 0;
                    if (rootLayout.hasAttribute("width") && rootLayout.hasAttribute("height")) {
                        // A parent size of 1 makes parseDimension return the raw number, e.g.
                        // "1920px" or "1920" gives 1920. "100%" gives only 1 because percentages
                        // divide by 100.
                        width = Math.round(parseDimension(rootLayout.getAttribute("width"), 1));
                        height = Math.round(parseDimension(rootLayout.getAttribute("height"), 1));
                    }
                    // Root layout has to be non-zero, or we cannot correctly calculate the relative sized of
                    // sub-regions of that area.
                    if (FileUtils.countElements(doc.getDocumentElement(),"region","head/layout") > 0 && (width <= 0 || height <= 0)) {
                        throw new IllegalStateException("Failure parsing SMIL layout! <root-layout> must specify both 'width' and 'height' if <region> elements are specified!");
                    }
                    // Loop through and interpret regions:
                    ArrayList<Element> regions = FileUtils.getElements(doc.getDocumentElement(), "region", "head/layout");
                    for (Element region : regions) {
                        RegionInfo regionInfo = new RegionInfo();
                        // Get region identifier or name
                        if (region.hasAttribute("xml:id")) {
                            // xml:id takes precedence over id. The factory is not namespace-aware,
                            // so "xml:id" is matched as a plain attribute name.
                            regionInfo.id = region.getAttribute("xml:id");
                        } else if (region.hasAttribute("id")) {
                            regionInfo.id = region.getAttribute("id");
                        }
                        if (region.hasAttribute("regionName")) {
                            regionInfo.regionName = region.getAttribute("regionName");
                        }
                        // A region with neither an identifier nor a regionName fails the whole
                        // SMIL parse, not just this region.
                        if (regionInfo.id.isEmpty() && regionInfo.regionName.isEmpty()) {
                            throw new IllegalStateException("Failure parsing SMIL layout! Missing either 'xml:id' or 'regionName' in <region> tag to specify the region's identifier! XML=" + region.toString());
                        }
                        // Get drawing position
                        if (region.hasAttribute("left")) {
                            // Positions are relative to the root layout, e.g. left="480px" with a
                            // root width of 1920 gives 0.25.
                            regionInfo.left = parseDimension(region.getAttribute("left"), width);
                        }
                        if (region.hasAttribute("top")) {
                            regionInfo.top = parseDimension(region.getAttribute("top"), height);
                        }
                        // Get region size. "right" and "bottom" are not supported.
                        if (region.hasAttribute("width")) {
                            regionInfo.width = parseDimension(region.getAttribute("width"), width);
                        } else if (region.hasAttribute("right")) {
                            throw new IllegalStateException("Failure parsing SMIL layout! Current implementation requires layout to be specified by 'left' and 'width', not 'right'! XML=" + region.toString());
                        }
                        if (region.hasAttribute("height")) {
                            regionInfo.height = parseDimension(region.getAttribute("height"), height);
                        } else if (region.hasAttribute("bottom")) {
                            throw new IllegalStateException("Failure parsing SMIL layout! Current implementation requires layout to be specified by 'top' and 'height', not 'bottom'! XML=" + region.toString());
                        }
                        // Get z-index
                        if (region.hasAttribute("z-index")) {
                            regionInfo.zIndex = Integer.valueOf(region.getAttribute("z-index"));
                        }
                        // The region's background color is read but not applied
                        if (region.hasAttribute("backgroundColor")) {
                            region.getAttribute("backgroundColor");
                        } else if (region.hasAttribute("background-color")) {
                            region.getAttribute("background-color");
                        }
                        // Sort regions into correct order, depending on their z-index.
                        int insertIndex = 0;
                        // The loop moves past equal z-indexes, so the list stays sorted ascending
                        // and equal z-indexes keep document order. For example, z-indexes 0, 2, 1
                        // are stored as 0, 1, 2.
                        while (insertIndex < ((ArrayList<RegionInfo>) layout.regions).size() && regionInfo.zIndex >= ((ArrayList<RegionInfo>) layout.regions).get(insertIndex).zIndex) {
                            insertIndex += 1;
                        }
                        ((ArrayList<RegionInfo>) layout.regions).add(insertIndex, regionInfo);
                    }
                }
                // If no regions were found, create a single full-screen region.
                if (((ArrayList<RegionInfo>) layout.regions).size() > 0) {
                    Log.i("SmilResource", "Parsed SMIL layout with " + ((ArrayList<RegionInfo>) layout.regions).size() + " regions!");
                } else {
                    Log.i("SmilResource", "No SMIL layout options were defined! Using single-screen fullscreen display");
                    // Width and height of 1.0 make this region cover the whole parent.
                    RegionInfo fullScreenRegion = new RegionInfo();
                    fullScreenRegion.width = 1.0f;
                    fullScreenRegion.height = 1.0f;
                    ((ArrayList<RegionInfo>) layout.regions).add(fullScreenRegion);
                }

                // Find the main playlist inside <body>.
                if (doc.getDocumentElement() == null) {
                    throw new IllegalArgumentException("Argument must not be null!");
                }
                // A missing <body> throws here and is reported through setError.
                Element body = FileUtils.requireNode(doc.getDocumentElement(), "body");
                NodeList children = body.getChildNodes();
                boolean foundPlaylist = false;
                // Text and comment nodes are skipped. Only the first element child of <body> is
                // used, because the loop breaks after handling it.
                for (int i = 0; i < children.getLength(); ++i) {
                    Node childNode = children.item(i);
                    if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element)childNode;
                        // Assume there will only be one main playlist
                        if (element.getTagName().equals("seq") == false) {
                            // <body>'s first child is not seq, so assume its <par>
                            if (element.getTagName().equals("par") == false) {
                                throw new RuntimeException("First child tag of <body> must either be <seq> or <par>!");
                            }
                            // For this player, we want the <seq> region that is tagged as current-playlist
                            ArrayList<Element> seqElements = FileUtils.getElements(element, "seq", null);
                            Element currentPlaylist = null;
                            for (Element seq : seqElements) {
                                // The first <seq> with id "current-playlist" wins. Any other <seq>
                                // elements under the <par> are ignored.
                                if (seq.hasAttribute("id") && seq.getAttribute("id").equals("current-playlist")) {
                                    currentPlaylist = seq;
                                    break;
                                }
                            }
                            if (currentPlaylist == null) {
                                throw new RuntimeException("Did not find <seq> element inside <par> with id=\"current-playlist\" in SMIL file! Current Android player requires this field to be set to indicate the primary playlist.");
                            } else {
                                element = currentPlaylist;
                            }
                        }
                        // Parse and create a playlist object that can be used in this SmilResource
                        this.playlist = new Playlist(element);
                        Log.i("SmilResource","Successfully parsed SMIL playlist. List contains " + this.playlist.items.size() + " items");
                        foundPlaylist = true;
                        break;
                    }
                }
                // Reached when <body> has no element children at all.
                if (!foundPlaylist) {
                    throw new IllegalStateException("No child elements exists!");
                }
            } catch (Exception e) {
                // Every parse failure ends here. setError clears any config, layout or playlist
                // that was set before the failure.
                setError("Failed parsing SMIL! " + e.getMessage());
                return;
            }

            state = 2;
            isBusy = false;
            errorMessage = "";
        }
    }

    @Override
    public void dispose() {
        Log.i("SmilResource", "Disposing SMIL file...");
        // The playlist is disposed before the reference is dropped, and the base class is disposed
        // last.
        if (playlist != null) {
            playlist.dispose();
            playlist = null;
        }
        playLogConfig = null;
        screenshotConfig = null;
        layout = null;
        text = "";
        super.dispose();
    }

    @Override
    public void setError(String errMsg) {
        // Clears the results so no partial parse or earlier playlist remains visible after an
        // error.
        if (playlist != null) {
            playlist.dispose();
            playlist = null;
        }
        playLogConfig = null;
        screenshotConfig = null;
        layout = null;
        super.setError(errMsg);
    }

    /**
     * Identifies the resource type.
     */
    @Override
    public String getType() {
        return "smil";
    }

    /**
     * Returns info about the URL to report play log info to (including how frequently to report)
     */
    public ResourceInfo getPlayLogConfig() {
        // Access is allowed only in state 2. The result is still null when no PlaylogCollection
        // subscription was found.
        if (state != 2) {
            throw new IllegalStateException("Can't retrieve play log config before resource is loaded!");
        }
        return playLogConfig;
    }

    /**
     * Returns the main playlist for this item
     */
    public Playlist getPlaylist() {
        // After a successful parse this is non-null, because parsing fails when no playlist is
        // found.
        if (state != 2) {
            throw new IllegalStateException("Can't retrieve playlist before resource is loaded!");
        }
        return playlist;
    }

    /**
     * Returns info about the URL to report screenshots to (including how frequently to report)
     */
    public ResourceInfo getScreenshotConfig() {
        // Like the play log config, this is null when no ScreenshotReport subscription was found.
        if (state != 2) {
            throw new IllegalStateException("Can't retrieve screenshot report config before resource is loaded!");
        }
        return screenshotConfig;
    }
}
