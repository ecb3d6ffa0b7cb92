/*
 * Builds fallback widget content. A bundled raw resource is copied once into the file cache and
 * registered under a URL. That URL then backs both a website resource and a generated SMIL ref
 * playlist item, and those two are written into a presentation content. createTimeoutContent has
 * to run first, because the other builders take the URL it returns.
 */
package com.syvolio.oxygenapp.player.application.helper

import com.syvolio.oxygenapp.player.R
import com.syvolio.oxygenapp.player.application.PlayerApplication
import com.syvolio.oxygenapp.player.model.cache.FileCache
import com.syvolio.oxygenapp.player.model.resource.LocalWebsiteResource
import com.syvolio.oxygenapp.player.model.smil.item.LocalWebsitePlaylistItem
import com.syvolio.oxygenapp.player.model.smil.player.SmilPlayer

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import org.w3c.dom.Element

class ContentHelper {
  companion object {
    fun createTimeoutContent(cache: FileCache): String {
      val context = PlayerApplication.getAppContext()
      // The file name is the raw resource's entry name plus .wgt, and both the cache path and the
      // URL are derived from it.
      val timeoutContentFileName =
        context.getResources().getResourceEntryName(R.raw.timeout_content_clock) + ".wgt"
      val url = "http://cdn.timeout-assets.example/$timeoutContentFileName"
      val timeoutContentFileFullName = cache.buildFilePathFromUrl(url)
      try {
        val f = File(timeoutContentFileFullName)
        // Copying is skipped when the file already exists, so later calls reuse the earlier copy.
        if (!f.exists()) {
          val inputStream = context.getResources().openRawResource(R.raw.timeout_content_clock)
          val outputStream = FileOutputStream(timeoutContentFileFullName)
          val buffer = ByteArray(1024)
          var len = 0
          // read yields up to 1024 bytes per pass and -1 at end of stream; writing only len bytes
          // keeps a short last read from adding stale buffer bytes.
          while (inputStream.read(buffer, 0, buffer.size).also { len = it } != -1
          ) {
            outputStream.write(
              buffer,
              0,
              len
            )
          }
          inputStream.close()
          outputStream.close()
        }
      } catch (ioe: IOException) {
        // A partial copy is not kept, so it is neither registered below nor reused later
        File(timeoutContentFileFullName).delete()
      }
      // The URL is built from the same file name and is registered with the cache against the
      // file written above, then returned to serve as the item source.
      cache.addToCacheFromExistingFile(url, 1619448482L, 160521L, timeoutContentFileFullName)
      return url
    }

    fun createTimeoutResourceItem(url: String, cache: FileCache): LocalWebsiteResource {
      val lwr = LocalWebsiteResource(url, cache)
      // Marks the resource as loading and then signals its data as available, since the file is
      // already on disk.
      lwr.setLoadingInProgress(true)
      lwr.onResourceDataAvailable()
      return lwr
    }

    fun createTimeoutLocalWebsitePlaylistItem(
      url: String,
      region: String
    ): LocalWebsitePlaylistItem? {
      val dbFactory = DocumentBuilderFactory.newInstance()
      try {
        val dBuilder = dbFactory.newDocumentBuilder()
        val doc = dBuilder.newDocument()
        // The element gets a fixed 15 second duration and the widget type, and it becomes the
        // document root before being wrapped as an item.
        val refElement: Element = doc.createElement("ref")
        refElement.setAttribute("src", url)
        refElement.setAttribute("fit", "meet")
        refElement.setAttribute("region", region)
        refElement.setAttribute("dur", "15s")
        refElement.setAttribute("type", "application/widget")
        val param: Element = doc.createElement("param")
        param.setAttribute("name", "logContentId")
        param.setAttribute("value", "63bddb76-2aa3-478a-bd1a-a79aef0604af")
        refElement.appendChild(param)
        doc.appendChild(refElement)
        return LocalWebsitePlaylistItem(refElement)
      } catch (e: ParserConfigurationException) {
        // Returns null when no document builder can be configured, so callers must allow for a
        // missing item.
        return null
      }
    }

    fun fillPresentationContent(
      presentationContent: SmilPlayer.PresentationContent,
      localWebsitePlaylistItem: LocalWebsitePlaylistItem,
      localWebsiteResource: LocalWebsiteResource
    ) {
      presentationContent.item = localWebsitePlaylistItem
      presentationContent.resource = localWebsiteResource
      presentationContent.region = localWebsitePlaylistItem.region
      presentationContent.volume = localWebsitePlaylistItem.volume
    }
  }
}
