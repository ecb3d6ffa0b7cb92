/*
 * Parses a downloaded SMIL text into player settings: a refresh interval, optional play-log and
 * screenshot-report subscriptions, a list of screen regions sorted by z-index, and the main
 * sequential playlist. The superclass fetches the text, and when it reports the data with a
 * SUCCESSFUL status, parseSmil builds every object, then marks the resource successful or failed.
 * The getters for configs, playlist and refresh interval throw unless the status is SUCCESSFUL.
 * Any exception while parsing ends in the overridden setLoadingFailed, which drops what was built
 * so far.
 */
package com.syvolio.oxygenapp.player.model.resource;

import android.util.Log;

import com.syvolio.oxygenapp.player.model.cache.FileCache;
import com.syvolio.oxygenapp.player.model.smil.item.PlaylistItem;
import com.syvolio.oxygenapp.player.model.smil.item.SequentialPlaylist;
import com.sysara.framework.remote.AsyncUrlLoader;
import com.sysara.framework.util.CheckUtil;
import com.sysara.framework.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the downloadable SMIL player XML file.
 */
public class SmilResource extends TextResource {
	private static final String TAG = "SmilResource";

	public static final String TYPE = "smil";
	
	private SequentialPlaylist _playlist = null;
	/**
	 * Keeps 0 when the SMIL has no meta tag with http-equiv="Refresh".
	 */
	private int _refreshInterval = 0;
	private String _playerId;
	
	/**
	 * Filled from a subscription whose type is "PlaylogCollection": url from its action child, and
	 * both intervals from the refreshInterval and retryInterval children, parsed as integers.
	 * Being a non-static inner class, each instance is tied to its SmilResource.
	 */
	public class PlayLogConfig {
		public String url = "";
		public int refreshInterval = 0;
		public int retryInterval = 0;
	}
	/**
	 * Stays null when the SMIL has no PlaylogCollection subscription, so getPlayLogConfig can
	 * return null even after a successful load.
	 */
	private PlayLogConfig _playLogConfig = null;
	
	/**
	 * Same layout as PlayLogConfig, filled from a subscription whose type is "ScreenshotReport".
	 */
	public class ScreenshotReportConfig {
		public String url = "";
		public int refreshInterval = 0;
		public int retryInterval = 0;
	}
	/**
	 * Null unless a ScreenshotReport subscription was parsed.
	 */
	private ScreenshotReportConfig _screenshotReportConfig = null;

	
	/**
	 * One drawing area of the screen. Pixel values from the SMIL are turned into fractions of the
	 * root-layout size by parseDimensions. For example, left="480" with a root width of 1920
	 * becomes 0.25.
	 */
	public class LayoutRegion {
		public String id = "";
		public String regionName = "";
		
		/**
		 * Relative x-axis offset, from 0.0 to 1.0 (left to right).
		 */
		public float left = 0;
		
		/**
		 * Relative y-axis offset, from 0.0 to 1.0 (top to bottom).
		 */
		public float top = 0;
		
		/**
		 * Relative width, from 0.0 to 1.0.
		 */
		public float width = 0;
		
		/**
		 * Relative height, from 0.0 to 1.0.
		 */
		public float height = 0;
		
		/**
		 * Index for drawing order. Regions are kept sorted by ascending
		 * z-index.
		 */
		public int zIndex = 0;
		
		/**
		 * Background color.
		 * Default is "transparent".
		 */
		public String backgroundColor = "transparent";
	}

	public class RootLayout
	{
		/**
		 * Background color.
		 * Default is "black".
		 */
		public String backgroundColor = "black";
	}

	/**
	 * After a successful parse, regions holds at least one entry, because parseSmil adds a
	 * full-screen region when the SMIL defines none.
	 */
	public class LayoutConfig {
		
		/**
		 * Background color.
		 * Default is "black".
		 */
		public String backgroundColor = "black";
		
		public ArrayList<LayoutRegion> regions = null;
	}
	private LayoutConfig _layoutConfig = null;
	
	public SmilResource(String baseUrl, String playerId, FileCache cache) {
		super(baseUrl, cache);
		// A null playerId fails here with a NullPointerException from isEmpty, not with the
		// argument check.
		CheckUtil.checkArg(!playerId.isEmpty());
		_playerId = playerId;
	}
	
	@Override
	public void dispose() {
		Log.i(TAG, "Disposing SMIL file...");
		// The playlist is disposed before its reference is dropped, and the superclass is disposed
		// last, after all parsed state has been cleared.
		if (_playlist != null) {
			_playlist.dispose();
			_playlist = null;
		}
		_playLogConfig = null;
		_screenshotReportConfig = null;
		_layoutConfig = null;
		_playerId = "";
		super.dispose();
	}
	
	/**
	 * Returns the superclass loader unchanged for any request method.
	 */
	@Override
	protected AsyncUrlLoader instantiateUrlLoader(AsyncUrlLoader.RequestMethod requestMethod) {
		// Get super implementation:
		AsyncUrlLoader loader = super.instantiateUrlLoader(requestMethod);
		
		// Return result:
		return loader;
	}
	
	@Override
	protected void onResourceDataAvailable() {
		super.onResourceDataAvailable();
		// Parsing only starts when the superclass has set the status to SUCCESSFUL, so a failed
		// download never reaches parseSmil.
		if (_loadStatus == Resource.LoadStatus.SUCCESSFUL) {
			// Successfully downloaded SMIL! Now parse it!
			parseSmil();
		}
	}
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	public PlayLogConfig getPlayLogConfig() {
		// Returns null when no PlaylogCollection subscription was found, even though the load
		// succeeded.
		if (_loadStatus != Resource.LoadStatus.SUCCESSFUL) {
			throw new IllegalStateException("Can't retrieve play log config before resource is loaded!");
		}
		return _playLogConfig;
	}
	
	public ScreenshotReportConfig getScreenshotReportConfig() {
		if (_loadStatus != Resource.LoadStatus.SUCCESSFUL) {
			throw new IllegalStateException("Can't retrieve screenshot report config before resource is loaded!");
		}
		return _screenshotReportConfig;
	}
	
	public LayoutConfig getLayoutConfig() {
		if (_loadStatus != Resource.LoadStatus.SUCCESSFUL) {
			throw new IllegalStateException("Can't retrieve layout config before resource is loaded!");
		}
		return _layoutConfig;
	}
	
	public PlaylistItem getPlaylist() {
		if (_loadStatus != Resource.LoadStatus.SUCCESSFUL) {
			throw new IllegalStateException("Can't retrieve playlist before resource is loaded!");
		}
		// A SUCCESSFUL status is only set by parseSmil after _playlist has been created, so a null
		// playlist here means that rule was broken.
		if (_playlist == null) { throw new AssertionError(); }
		return _playlist;
	}
	
	public int getRefreshInterval() {
		// Returns 0 when the SMIL has no Refresh meta tag.
		if (_loadStatus != Resource.LoadStatus.SUCCESSFUL) {
			throw new IllegalStateException("Can't retrieve refresh interval before resource is loaded!");
		}
		return _refreshInterval;
	}
	
	private void parseSmil() {
		// Parse SMIL and create objects.
		if (_playLogConfig != null) { throw new AssertionError(); }
		if (_layoutConfig != null) { throw new AssertionError(); }
		if (_playlist != null) { throw new AssertionError(); }
		if (_loadStatus != Resource.LoadStatus.SUCCESSFUL) { throw new AssertionError(); }
		// Status goes back to NOT_LOADED and loading to in progress while parsing, so the getters
		// throw until setLoadingSuccessful or setLoadingFailed runs at the end.
		_loadStatus = Resource.LoadStatus.NOT_LOADED;
		_loadingInProgress = true;
		try {
			// Create document
			InputStream stream = new ByteArrayInputStream(_text.getBytes(Charset.forName("UTF-8")));
			// _text is read as UTF-8 bytes just above, so the DOM parser gets a byte stream.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities, where the parser supports it.
			for (String feature : new String[] {
					"http://xml.org/sax/features/external-general-entities",
					"http://xml.org/sax/features/external-parameter-entities",
					"http://apache.org/xml/features/nonvalidating/load-external-dtd"}) {
				try {
					// A parser that rejects one of these features throws
					// ParserConfigurationException. It is ignored so that parsing still goes ahead
					// with that parser's defaults.
					dbFactory.setFeature(feature, false);
				}catch (ParserConfigurationException e) {
					// Feature not supported by this parser.
				}
			}
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(stream);
            // normalize merges adjacent text nodes, so getTextContent and attribute reads below
            // see whole values.
            doc.getDocumentElement().normalize();
            
            // Find refresh interval
            ArrayList<Element> metaTags = XmlUtil.getChildrenByTag(doc.getDocumentElement(), "meta", "head");
            for (Element elem : metaTags) {
            	if (elem.getAttribute("http-equiv").equals("Refresh")) {
            		// Only the first matching meta tag counts. A non-numeric content value throws
            		// NumberFormatException, which the outer catch turns into a failed load.
            		_refreshInterval = Integer.valueOf(elem.getAttribute("content"));
            		break;
            	}
            }
            
            // Find play log and screenshot report subscription URLs and configurations
            if (XmlUtil.pathExists(doc.getDocumentElement(), "head/metadata/x-server/subscriptionList")) {
                ArrayList<Element> subscriptionTags = XmlUtil.getChildrenByTag(doc.getDocumentElement(), "subscription", "head/metadata/x-server/subscriptionList");
                // A later subscription of the same type replaces the config built from an earlier
                // one. Types other than the two compared here are ignored.
                for (Element elem : subscriptionTags) {
                    if (XmlUtil.getFirstChildWithTag(elem, "type").getTextContent().equals("PlaylogCollection")) {
                    	_playLogConfig = new PlayLogConfig();
                    	_playLogConfig.url = XmlUtil.getFirstChildWithTag(elem, "action").getTextContent();
                    	_playLogConfig.refreshInterval = Integer.valueOf(XmlUtil.getFirstChildWithTag(elem, "refreshInterval").getTextContent());
                    	_playLogConfig.retryInterval = Integer.valueOf(XmlUtil.getFirstChildWithTag(elem, "retryInterval").getTextContent());
                    }else if (XmlUtil.getFirstChildWithTag(elem, "type").getTextContent().equals("ScreenshotReport")) {
                    	_screenshotReportConfig = new ScreenshotReportConfig();
                    	_screenshotReportConfig.url = XmlUtil.getFirstChildWithTag(elem, "action").getTextContent();
                    	_screenshotReportConfig.refreshInterval = Integer.valueOf(XmlUtil.getFirstChildWithTag(elem, "refreshInterval").getTextContent());
                    	_screenshotReportConfig.retryInterval = Integer.valueOf(XmlUtil.getFirstChildWithTag(elem, "retryInterval").getTextContent());
                    }
                }
            }
            // A missing play-log or screenshot subscription is only logged as a warning; the load
            // can still succeed.
            if (_playLogConfig == null) {
            	Log.w(TAG, "Did not find type 'PlayLogCollection' in subscription data! " +
            		"Play log will not be available.");
            }else{
            	Log.i(TAG, "Successfully parsed SMIL play log config: URL = " + _playLogConfig.url +
            		", refresh interval: " + _playLogConfig.refreshInterval +
            		", retry interval: " + _playLogConfig.retryInterval);
            }
            if (_screenshotReportConfig == null) {
            	Log.w(TAG, "Did not find type 'ScreenshotReport' in subscription data! " +
            		"Screenshot report will not be available.");
            }else{
            	Log.i(TAG, "Successfully parsed SMIL screenshot report config: URL = " + _screenshotReportConfig.url +
            		", refresh interval: " + _screenshotReportConfig.refreshInterval +
            		", retry interval: " + _screenshotReportConfig.retryInterval);
            }
            
            // Find view layout regions
    		_layoutConfig = new LayoutConfig();
            // Regions start empty, so a SMIL without head/layout or without root-layout falls
            // through to the full-screen default below.
            _layoutConfig.regions = new ArrayList<LayoutRegion>();
            if (XmlUtil.pathExists(doc.getDocumentElement(), "head/layout"))
            {
            	if (XmlUtil.hasChildWithTag(doc.getDocumentElement(), "root-layout", "head/layout"))
            	{
            		int rootWidth = 0;
            		int rootHeight = 0;
            		Log.i(TAG, "parseSmil: found root-layout");
            		Element rootLayout = XmlUtil.getFirstChildWithTag(doc.getDocumentElement(), "root-layout", "head/layout");
            		if (rootLayout.hasAttribute("backgroundColor"))
            		{
            			// backgroundColor wins over background-color when both are present; with
            			// neither, the default "black" stays.
            			_layoutConfig.backgroundColor = rootLayout.getAttribute("backgroundColor");
            		}
            		else if (rootLayout.hasAttribute("background-color"))
            		{
            			_layoutConfig.backgroundColor = rootLayout.getAttribute("background-color");
            		}
            		
            		if (rootLayout.hasAttribute("width") && rootLayout.hasAttribute("height")) {
		                // With a parent size of 1.0, parseDimensions returns the pixel number
		                // itself, so width="1920" gives rootWidth 1920. These sizes are needed to
		                // divide the pixel values of regions.
		                rootWidth = Math.round(parseDimensions(rootLayout.getAttribute("width"), 1.0f));
		                rootHeight = Math.round(parseDimensions(rootLayout.getAttribute("height"), 1.0f));
		            }
		            // Regions without a positive root size cannot be turned into fractions, and
		            // parseDimensions would reject a zero parent size, so this case fails early
		            // with a clear message.
		            if (XmlUtil.numChildrenWithTag(doc.getDocumentElement(), "region", "head/layout") > 0 &&
		            	(rootWidth <= 0 || rootHeight <= 0)) {
		            	throw new IllegalStateException("Failure parsing SMIL layout! <root-layout> must specify " +
		            		"both 'width' and 'height' if <region> elements are specified!");
		            }
		            
	                ArrayList<Element> regionTags = XmlUtil.getChildrenByTag(doc.getDocumentElement(), "region", "head/layout");
	                for (Element elem : regionTags) {      
	                	LayoutRegion region = new LayoutRegion();
	                	// xml:id is preferred over id. A region needs at least one of id or
	                	// regionName, or parsing fails.
	                	if (elem.hasAttribute("xml:id")) {
	                		region.id = elem.getAttribute("xml:id");
	                	}else if (elem.hasAttribute("id")) {
	                		region.id = elem.getAttribute("id");
	                	}
	                	if (elem.hasAttribute("regionName")) {
	                		region.regionName = elem.getAttribute("regionName");
	                	}
	                	if (region.id.isEmpty() && region.regionName.isEmpty()) {
			                throw new IllegalStateException("Failure parsing SMIL layout! Missing " + 
			                    "either 'xml:id' or 'regionName' in <region> tag to specify the " +
			                    "region's identifier! XML=" + elem.toString());
	                	}
	                	// Missing left or top keeps the default 0, the top-left corner.
	                	if (elem.hasAttribute("left")) {
	                		region.left = parseDimensions(elem.getAttribute("left"), rootWidth);
	                	}
	                	if (elem.hasAttribute("top")) {
	                		region.top = parseDimensions(elem.getAttribute("top"), rootHeight);
	                	}
	                	// Regions must use width and height. right or bottom without them fails
	                	// the load, while a region with none of these keeps size 0.
	                	if (elem.hasAttribute("width")) {
	                		region.width = parseDimensions(elem.getAttribute("width"), rootWidth);
	                	}else if (elem.hasAttribute("right")) {
			                throw new IllegalStateException("Failure parsing SMIL layout! Current " +
			                    "implementation requires layout to be specified by 'left' and " +
			                    "'width', not 'right'! XML=" + elem.toString());
	                	}
	                	if (elem.hasAttribute("height")) {
	                		region.height = parseDimensions(elem.getAttribute("height"), rootHeight);
	                	}else if (elem.hasAttribute("bottom")) {
			                throw new IllegalStateException("Failure parsing SMIL layout! Current " +
			                    "implementation requires layout to be specified by 'top' and " +
			                    "'height', not 'bottom'! XML=" + elem.toString());
	                	}
	                	if (elem.hasAttribute("z-index")) {
	                		region.zIndex = Integer.valueOf(elem.getAttribute("z-index"));
	                	}
	                	if (elem.hasAttribute("backgroundColor")) {
	                		region.backgroundColor = elem.getAttribute("backgroundColor");
	                	}else if (elem.hasAttribute("background-color")) {
	                		region.backgroundColor = elem.getAttribute("background-color");
	                	}
	                	int insertIndex = 0;
	                	// Regions are inserted in sorted order. With existing z-indexes [0, 2, 2]
	                	// and a new region with z-index 2, the loop passes all three and inserts
	                	// at 3. Regions with equal z-index therefore keep their document order.
	                	while (insertIndex < _layoutConfig.regions.size() &&
	                	       region.zIndex >= _layoutConfig.regions.get(insertIndex).zIndex) {
	                		// Insert after items with lower or equal z-index!
	                		insertIndex++;
	                	}
	                	_layoutConfig.regions.add(insertIndex, region);
	                }
            	}
            }
            if (_layoutConfig.regions.size() > 0) {
                Log.i(TAG, "Parsed SMIL layout with " + _layoutConfig.regions.size() + " regions!");
            }else{
            	// No layout regions were defined in SMIL!
            	Log.i(TAG, "No SMIL layout options were defined! Using single-screen fullscreen display");
            	// The fallback covers the whole screen: left and top 0, width and height 1.0,
            	// z-index 0, transparent background.
            	LayoutRegion fullScreenLayout = new LayoutRegion();
            	fullScreenLayout.width = 1.0f;
            	fullScreenLayout.height = 1.0f;
            	_layoutConfig.regions.add(fullScreenLayout);
            }
            
            // Find the main playlist.
            // We support two formats:
            // - The first child is a <seq> tag. We will use it.
            // - The first child is a <par> containing a <seq> with id="current-playlist".
            //   We will use that <seq>.
            Element firstBodyChild = XmlUtil.getFirstChild(doc.getDocumentElement(), "body");
            // If the first body child is a par, only a seq whose id is "current-playlist" counts;
            // its other seq children are skipped.
            Element mainPlaylistNode = null;
            if (firstBodyChild.getTagName().equals("seq")) {
            	// The first child is a <seq> tag. That is the main playlist!
            	mainPlaylistNode = firstBodyChild;
            }else if (firstBodyChild.getTagName().equals("par")) {
            	// The first child is a <par>. Find the <seq> with the
            	// correct "current-playlist" id within it:
            	ArrayList<Element> seqList = XmlUtil.getChildrenByTag(firstBodyChild, "seq");
            	for (Element seq : seqList) {
            		if (seq.hasAttribute("id") && seq.getAttribute("id").equals("current-playlist")) {
            			mainPlaylistNode = seq;
            			break;
            		}
            	}
            	if (mainPlaylistNode == null) {
            		throw new RuntimeException("Did not find <seq> element inside <par> with " +
            			"id=\"current-playlist\" in SMIL file! Current Android player requires " +
            			"this field to be set to indicate the primary playlist.");
            	}
            }else{
            	throw new RuntimeException("First child tag of <body> must either be <seq> or <par>!");
            }
            // The playlist is created only after layout and subscriptions parsed without error.
            // Any exception thrown from here on still goes to the catch below.
            _playlist = new SequentialPlaylist(mainPlaylistNode);
            Log.i(TAG, "Successfully parsed SMIL playlist. List contains " + _playlist.getNumChildren() + " items");
		}catch (Exception e) {
			// Every parse error, from malformed XML to bad numbers or layout, ends here with a
			// failed status and a message that includes the exception's text.
			setLoadingFailed("Failed parsing SMIL! " + e.getMessage());
			return;
		}
		setLoadingSuccessful();
	}
	
	/**
	 * Parses the given dimension string (e.g. "50%", "300px", "300") into a relative
	 * value, by basing it on the given parent size in pixels.
	 * 
	 * @param value The string to parse. E.g. "50%", or "50px", or "50".
	 * @param parentDimension The parent size in pixels that pixel dimensions
	 * 		  ("px" or no unit) are divided by. Percentage dimensions do not
	 * 		  use it. Must be greater than zero.
	 * 
	 * @return Returns the relative dimension in relation to the parent size.
	 */
	private float parseDimensions(String value, float parentDimension) {
		// Root sizes above 0 are required here. "50%" ignores the parent and gives 0.5; "300px" or
		// "300" with a parent of 1200 gives 0.25.
		CheckUtil.checkArg(parentDimension > 0);
		float result;
		// Lower-casing makes "PX" work like "px". Text that is not a number after the unit is
		// removed throws NumberFormatException.
		value = value.toLowerCase();
		if (value.endsWith("%")) {
			result = Float.valueOf(value.substring(0, value.lastIndexOf("%"))) / 100.0f;
		}else if (value.endsWith("px")) {
			result = Float.valueOf(value.substring(0, value.lastIndexOf("px"))) / parentDimension;
		}else{
			result = Float.valueOf(value) / parentDimension;
		}
		return result;
	}
	
	@Override
	protected void setLoadingFailed(String error) {
		// Clears everything a partial parse may have built, so a failed resource exposes no stale
		// playlist or config. The superclass then records the error.
		if (_playlist != null) {
			_playlist.dispose();
			_playlist = null;
		}
		_playLogConfig = null;
		_screenshotReportConfig = null;
		_layoutConfig = null;
		super.setLoadingFailed(error);
	}
}
