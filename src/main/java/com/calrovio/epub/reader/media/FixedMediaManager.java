/*
 * Keeps a list of media layers placed over a fixed-layout web view. addLayers parses a delimited
 * caption string into one layer per row, scales each row's position and size by the web view's
 * current scale, attaches the layer's view to the web view and records the layer. stopAudio and
 * startAudio walk the list to stop audio layers or to start audio layers whose play mode is 1.
 * removeLayers stops and releases audio layers, detaches every view and empties the list, so
 * layers from earlier addLayers calls stay on the web view until it runs.
 */
package com.calrovio.epub.reader.media;

import android.content.Context;

import com.calrovio.epub.reader.entity.LayerSpec;
import com.calrovio.epub.reader.main.WebViewFixedMain;
import com.calrovio.epub.reader.parser.DelimitedText;

import java.util.ArrayList;

public class FixedMediaManager  {

	private Context context = null;

	protected WebViewFixedMain webView = null;

	/**
	 * Raw list that holds only FixedMediaLayer objects; every method casts its elements back to
	 * that type.
	 */
	private ArrayList layers;

	public FixedMediaManager(Context context, WebViewFixedMain webView) {
		layers = new ArrayList();
		this.context = context;
		this.webView = webView;
	}

	public void removeLayers() {
		// Goes from the last layer added to the first; the list is cleared only after the loop
		// ends.
		for (int i = layers.size() - 1; i >= 0; i--) {		
			FixedMediaLayer fixedMediaLayer = (FixedMediaLayer)layers.get(i);
			if (fixedMediaLayer.mediaInfo.type.equals("audio")) {
				fixedMediaLayer.stopMedia(-1);
				// The player is released only when one exists; layers of other types are detached
				// without any player cleanup.
				if (fixedMediaLayer.mediaPlayer != null)
					fixedMediaLayer.mediaPlayer.release();
			}
			webView.removeView(fixedMediaLayer.mediaView);
		}	
		layers.clear();		
	}

	public void addLayers(String mediaCaptions,int pageWidth,int pageHeight,
			String mediaPath,String mediaAccessMode ,String rackId,
			String contentNum,String idTitle) {
		// A null or empty caption string adds nothing and leaves existing layers in place.
		if ((mediaCaptions == null) || (mediaCaptions.equals(""))) {
			return;
		}
		
		DelimitedText text = new DelimitedText(mediaCaptions);
		int captionCount = text.getRowCount();
		if (captionCount != 0){
			// The scale is read once, so every row in this call uses the same factor; for example,
			// a left of 100.4 at scale 1.5 gives Math.round(150.6) = 151.
			float scale = webView.getScale();
			for(int i = 0; i < captionCount; i++) {
				LayerSpec layerSpec = new LayerSpec();
				// Row columns in order are type, source, id, play mode, z-index, then left, top,
				// width and height in unscaled units.
				layerSpec.type = text.getRow(i).getString(0);
				layerSpec.source = text.getRow(i).getString(1);
				layerSpec.id = text.getRow(i).getString(2);
				layerSpec.playMode = text.getRow(i).getInt(3);
				layerSpec.zIndex = text.getRow(i).getInt(4);
				layerSpec.left = (Math.round((text.getRow(i).getFloat(5)) * scale));
				layerSpec.top = (Math.round((text.getRow(i).getFloat(6)) * scale));
				layerSpec.width = (Math.round((text.getRow(i).getFloat(7)) * scale));
				layerSpec.height = (Math.round((text.getRow(i).getFloat(8)) * scale));
				FixedMediaLayer fixedMediaLayer = new FixedMediaLayer(context,pageWidth,pageHeight,mediaAccessMode,mediaPath);
				fixedMediaLayer.mediaInfo.type = layerSpec.type;
				fixedMediaLayer.mediaInfo.source = layerSpec.source;
				fixedMediaLayer.mediaInfo.id = layerSpec.id;
				fixedMediaLayer.mediaInfo.playMode = layerSpec.playMode;
				fixedMediaLayer.mediaInfo.zIndex = layerSpec.zIndex;
				fixedMediaLayer.mediaInfo.left = layerSpec.left;
				fixedMediaLayer.mediaInfo.top = layerSpec.top;
				fixedMediaLayer.mediaInfo.width = layerSpec.width;
				fixedMediaLayer.mediaInfo.height = layerSpec.height;
				// apply() runs after the nine spec values are set but before the id, name and
				// title attributes are assigned.
				fixedMediaLayer.mediaInfo.apply();
				fixedMediaLayer.mediaInfo.idAttr = rackId;
				fixedMediaLayer.mediaInfo.nameAttr = contentNum;
				fixedMediaLayer.mediaInfo.titleAttr = idTitle;
				// The view is attached before updateMedia runs, and the layer is listed only after
				// both calls.
				webView.addView(fixedMediaLayer.mediaView);
				fixedMediaLayer.updateMedia();
				layers.add(fixedMediaLayer);
			}
		}
	}

	public void stopAudio() {
		for (int i = 0; i < layers.size(); i++) {
			FixedMediaLayer fixedMediaLayer = (FixedMediaLayer) layers.get(i);
			if (fixedMediaLayer.mediaInfo.type.equals("audio")) {
				fixedMediaLayer.stopMedia(-1);
			}
		}
	}

	public void startAudio() {
		for (int i = 0; i < layers.size(); i++){
			FixedMediaLayer fixedMediaLayer = (FixedMediaLayer) layers.get(i);
			// Only layers with play mode 1 start; video layers with that mode match, but nothing
			// is done for them.
			if (fixedMediaLayer.mediaInfo.playMode == 1){
				if (fixedMediaLayer.mediaInfo.type.equals("audio")) {
					fixedMediaLayer.startPlayback();
				}
				else if (fixedMediaLayer.mediaInfo.type.equals("video")){

				}
			}
		}
	}


}
