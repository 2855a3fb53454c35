package com.calrovio.epub.reader.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.LayerSpec;
import com.calrovio.epub.reader.main.WebViewMain;
import com.calrovio.epub.reader.parser.DelimitedText;

import java.util.ArrayList;

/**
 * Class for adding media elements (audio and video)
 * to the WebViewMain instance.
 */
public class ReflowMediaManager {
	// Application context
	private Context context = null;
	// Book display
	protected WebViewMain webView = null;
	// List of ReflowMediaLayer objects or media controllers
	public ArrayList layers = new ArrayList();
	// Container for layer views
	private FrameLayout container = null;
	// Layout mode
	private int layoutMode = 2;
	// Orientation
	private int orientation = -1;
	
	// Constructor
	public ReflowMediaManager(Context context, WebViewMain webView) {
		this.context = context;
		this.webView = webView;
	}
	
	/*
	Method to remove all non-audio media layers.
	*/
	public void clearNonAudio() {
		// Runs backwards because removals shift later indexes. Source, left and top are unique per
		// layer (addMedia refuses duplicates), so removeMatchingLayer removes this same layer.
		for(int i=layers.size()-1; i>=0; i--) {
			ReflowMediaLayer rml = (ReflowMediaLayer) layers.get(i);
			if(!rml.layerSpec.type.equals("audio")) {
				if(rml.layerSpec.type.equals("video")) {
					rml.stopVideo(-1);
				}
				removeMatchingLayer(rml.layerSpec.source, rml.layerSpec.left, rml.layerSpec.top);
			}
		}
	}

	/*
	Method to remove a single media layer given an index.
	*/
	public void removeLayer(int index) {
		// The view is removed from the parent it was actually added to.
		ReflowMediaLayer rml = (ReflowMediaLayer) layers.get(index);
		if(rml.mediaView.getParent() instanceof ViewGroup) {
			((ViewGroup) rml.mediaView.getParent()).removeView(rml.mediaView);
		}
		layers.remove(index);
	}
	
	/*
	Method to show media layers for a given page and column.
	*/
	public void showPageLayers(int page, int column) {
		// Layers on other pages or columns are set INVISIBLE, so they keep their layout space.
		int n = layers.size();
		for(int i=0; i<n; i++) {
			// Show layers of the given page and column only
			ReflowMediaLayer rml = (ReflowMediaLayer) layers.get(i);
			if(rml.layerSpec.page == page && rml.layerSpec.column == column) {
				rml.mediaView.setVisibility(View.VISIBLE);
			} else {
				rml.mediaView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	// Set a new container
	public void setContainer(FrameLayout container) {
		this.container = container;
	}
		
	// Method to remove a media view in layers list that
	// has a matching source and location parameter
	public void removeMatchingLayer(String mediaSource, int layerLeft, int layerTop) {
		// Stops at the first match. Keys are unique, so there is at most one.
		for(int j=0; j<layers.size(); j++) {
			ReflowMediaLayer rml = (ReflowMediaLayer) layers.get(j);
			if(rml.layerSpec.source.equals(mediaSource) && rml.layerSpec.left == layerLeft && rml.layerSpec.top == layerTop) {
				// Remove view
				removeLayer(j);
				break;
			}
		}
	}
		
	// Method for adding media layers described by the layer data to the controller
	public void addMedia(String layerData, int width, int height, String baseDir, 
	int page, int column, int orientation, String smilId, String smilText, String smilSrc, int visibility) {
		
		// Return if no layer data present
		if(layerData==null || layerData.equals("")) return;
		// Null or empty data returns early and leaves layoutMode and orientation unchanged.
		DelimitedText layerList = new DelimitedText(layerData);
		int rows = layerList.getRowCount();
		if(rows==0) return;
		
		// Prepare settings
		layoutMode = AppPrefs.getPageConfig(context);
		this.orientation = orientation;
		// Layer coordinates are scaled by the web view zoom. For example, left 100 at scale 1.5
		// becomes 150.
		float zoom = webView.getScale();
		int offset1[] = new int[2];
		webView.getLocationInWindow(offset1);
		
		for(int i=0; i<rows; i++) {
			
			// Create LayerSpec object
			LayerSpec spec = new LayerSpec();
			spec.type = layerList.getRow(i).getString(0);
			spec.source = layerList.getRow(i).getString(1);
			spec.mimeType = layerList.getRow(i).getString(2);
			spec.autoplay = layerList.getRow(i).getInt(3);
			spec.loop = layerList.getRow(i).getInt(4);
			spec.poster = layerList.getRow(i).getString(5);
			spec.left = Math.round(layerList.getRow(i).getFloat(6) * zoom);
			spec.right = Math.round(layerList.getRow(i).getFloat(7) * zoom);
			spec.top = Math.round(layerList.getRow(i).getFloat(8) * zoom);
			spec.bottom = Math.round(layerList.getRow(i).getFloat(9) * zoom);
			
			// Calculate column of the layer
			if(layoutMode == 4 && orientation != 3) {	
				// Layers are placed on the web view itself
				if(orientation == 3) {
					spec.column = (spec.left + 1) / width;
					if((spec.left + 1) % width > 0) spec.column++;
				} else {
					spec.column = (spec.top + 1) / height;
					if((spec.top + 1) % height > 0) spec.column++;
				}
			} else {
				if(orientation == 3) {
					spec.column = (spec.top + 1) / height;
					if((spec.top + 1) % height > 0) spec.column++;
					// Adjust coordinates to relative column position
					spec.top %= height;
					spec.bottom %= height;
				} else {
					// This gives a 1-based ceiling of (left+1)/width. With width 600: left 0 gives
					// column 1, left 599 gives 600/600 = 1 with no remainder (column 1), and left
					// 600 gives 1 with remainder 1 (column 2).
					spec.column = (spec.left + 1) / width;
					if((spec.left + 1) % width > 0) spec.column++;
					// Adjust coordinates to relative column position
					spec.left %= width;
					// Makes the coordinates relative to the column. With width 600, left 650
					// becomes 50.
					spec.right %= width;
				}
				// Skip media element if column does not match current column
				if(column != spec.column) {
					// Only layers of the requested column are added in this mode. Layers placed on
					// the web view itself are not filtered.
					continue;
				}
				// Clip height to webView if needed
				if(spec.bottom > height) {
					spec.bottom = height;
				}
				// Apply current view offsets
				spec.left += offset1[0];
				// Adds the web view's window location so that container coordinates line up with
				// the page.
				spec.right += offset1[0];
				spec.top += offset1[1];
				spec.bottom += offset1[1];
			}
			
			// Create new ReflowMediaLayer
			ReflowMediaLayer rml = new ReflowMediaLayer(context, width, height, baseDir, column, orientation, visibility, 0, 0, webView);
			rml.layerSpec.page = page;
			rml.layerSpec.type = spec.type;
			rml.layerSpec.source = spec.source;
			rml.layerSpec.mimeType = spec.mimeType;
			rml.layerSpec.autoplay = spec.autoplay;
			rml.layerSpec.loop = spec.loop;
			rml.layerSpec.left = spec.left;
			rml.layerSpec.right = spec.right;
			rml.layerSpec.top = spec.top;
			rml.layerSpec.bottom = spec.bottom;
			rml.layerSpec.updateSize();
			rml.layerSpec.column = spec.column;
			rml.layerSpec.smilId = smilId;
			rml.layerSpec.smilText = smilText;
			rml.layerSpec.smilSrc = smilSrc;
			rml.layerSpec.poster = spec.poster;
						
			// Ensure layer does not duplicate an existing layer with same location/source (layer settings)
			boolean isDuplicate = false;
			// A layer with the same source, left and top as an existing one is dropped.
			// removeMatchingLayer relies on this key being unique.
			for(int j=0; j<layers.size(); j++) {
				// Matches settings of existing layer
				if(((ReflowMediaLayer) layers.get(j)).layerSpec.source.equals(rml.layerSpec.source) && 
				((ReflowMediaLayer) layers.get(j)).layerSpec.left == rml.layerSpec.left && 
				((ReflowMediaLayer) layers.get(j)).layerSpec.top == rml.layerSpec.top) {
					isDuplicate = true;
					break;
				}
			}
			if(!isDuplicate) {
				// Add view to container
				if(layoutMode == 4 && orientation != 3) {	
					webView.addView(rml.mediaView);
				} else {
					container.addView(rml.mediaView);
				}
			
				// Update layout size
				rml.updateMedia();
				// Add to layers list
				layers.add(rml);
			}
		}
	}
	
	/*
	Method to refresh media layers for the given pages
	and show the layers of the visible page.
	*/
	public void refreshLayers(int[] pages, int visible, boolean last) {
		int i;
		
		// Remove layers not in pages list
		for(i=layers.size()-1; i>=0; i--) {
			// pages needs at least three elements. Video layers are never removed or hidden here.
			// When last is true, every other layer is removed. Audio is stopped before its view is
			// detached.
			ReflowMediaLayer rml = (ReflowMediaLayer) layers.get(i);
			if(!(rml.layerSpec.type.equals("video")) && (last || (rml.layerSpec.page != pages[0] && rml.layerSpec.page != pages[1] && rml.layerSpec.page != pages[2]))) {
				if(rml.layerSpec.type.equals("audio")) {
					rml.stopPlayback(-1);
				}
				removeMatchingLayer(rml.layerSpec.source, rml.layerSpec.left, rml.layerSpec.top);
			}
		}
		// Show visible page layers
		for(i=0; i<layers.size(); i++) {
			ReflowMediaLayer rml = (ReflowMediaLayer) layers.get(i);
			if(!(rml.layerSpec.type.equals("video"))) {
				// Show visible layer
				if(rml.layerSpec.page == visible) {
					rml.mediaView.setVisibility(View.VISIBLE);
				} else {
					rml.mediaView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/*
	Method to remove all non-video media layers.
	*/
	public void clearNonVideo() {
		for(int i=layers.size()-1; i>=0; i--) {
			// Walks backwards for the same index-shift reason as clearNonAudio.
			ReflowMediaLayer rml = (ReflowMediaLayer) layers.get(i);
			// Non-video layer (audio)
			if(!(rml.layerSpec.type.equals("video"))) {
				if(rml.layerSpec.type.equals("audio")) {
					rml.stopPlayback(-1);
				}
				removeMatchingLayer(rml.layerSpec.source, rml.layerSpec.left, rml.layerSpec.top);
			}
		}
	}

	/*
	Method to start autoplay media for a given column.
	*/
	public void resumeForPage(int page) {
		int n = layers.size();
		for(int i=0; i<layers.size(); i++) {
			ReflowMediaLayer rml = (ReflowMediaLayer) layers.get(i);
			// Only autoplay layers (autoplay == 1) whose column equals the argument are restarted
			// from position 0, and only if not already playing.
			if(rml.layerSpec.autoplay == 1) {
				// Start/resume audio on visible page if desired
				if(rml.layerSpec.type.equals("audio") && !rml.audioPlaying && rml.layerSpec.column == page) {
					rml.seekAudio(0);
					rml.playAudio();
				}
				// Start/resume video on visible page if desired
				if(rml.layerSpec.type.equals("video") && !rml.videoPlaying && rml.layerSpec.column == page) {
					rml.seekVideo(0);
					rml.playVideo();
				}
			}
		}
	}

	public void stopMedia() {
		for(int i=0; i<layers.size(); i++) {
			ReflowMediaLayer rml = (ReflowMediaLayer) layers.get(i);
			stopAllVideos();
			stopAllAudio();
		}
	}

	public void stopAllVideos() {
		for(int i=0; i<layers.size(); i++) {
			ReflowMediaLayer rml = (ReflowMediaLayer) layers.get(i);
			if(rml.layerSpec.type.equals("video")) {
				rml.stopVideo(0);
			}
		}
	}

	public void stopAllAudio() {
		for(int i=0; i<layers.size(); i++) {
			ReflowMediaLayer rml = (ReflowMediaLayer) layers.get(i);
			if(rml.layerSpec.type.equals("audio")) {
				rml.stopPlayback(0);
			}
		}
	}
}
