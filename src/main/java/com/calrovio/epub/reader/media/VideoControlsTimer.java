package com.calrovio.epub.reader.media;

	class VideoControlsTimer extends Thread {
		
		final VideoFullscreen fullscreen;
		
		private final int stopMode = 0;
		private final int runMode = 1;
		int mode = 0;
		int count = 0;
		
		public VideoControlsTimer(VideoFullscreen fullscreen, int mode, int count) {
			this.fullscreen = fullscreen;
			this.mode = stopMode;
			this.count = 0;
			this.mode = mode;
			this.count = count;
		}
		
		@Override
		public void run() {
			// Sends up to count messages, about 500 ms apart, only in mode 1. Other modes just
			// wait. Clearing hasSpatialOffset stops it early. For example, count 10 gives at most
			// 10 toggles over roughly 4.5 s.
			int j = 0;
			// Send overlay toggle message to handler approximately each 500 ms
			while(true)  {
				if(mode == runMode) {
					if(fullscreen.hasSpatialOffset) {
						fullscreen.hideHandler.sendEmptyMessage(9);
					} else {
						// Overlay removed
						break;
					}
				}
				// Terminate after desired number of 500 ms operations
				j++;
				if(j >= count) break;
				try {
					sleep(500); // Wait 500 ms
				} catch (InterruptedException ie) { }
			}
		}
	}
