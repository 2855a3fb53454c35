/*
 * Builds booksyncs XML text in one StringBuffer. writeHeader opens the root, authinfo and syncs
 * elements, each writeSync call adds one sync element, and writeFooter closes syncs and the root.
 * Calls must go header, any number of syncs, then footer, or the text is not well formed.
 * getBuffer exposes the shared buffer.
 */
package com.calrovio.epub.store.download;

public class BookSyncXmlWriter {

	private StringBuffer buffer;
	
	public BookSyncXmlWriter() {
		this.buffer = new StringBuffer();
	}
	
	public StringBuffer getBuffer() {
		return buffer;
	}

	public void writeHeader(String id, String deviceId) {
		buffer.append("<booksyncs>\n");
		buffer.append("<authinfo>\n");
		// id and deviceId are inserted as given, with no XML escaping; only the book id and data
		// values sit inside CDATA.
		buffer.append("<id>" + id + "</id>\n");
		buffer.append("<deviceid>" + deviceId + "</deviceid>\n");
		buffer.append("</authinfo>\n");
		buffer.append("<syncs>\n");
	}

	public void writeSync(String bookId,
			String createdDt, String sourceDt, String kind, String gubn,
			String data1, String data2, String data3, String data4,
			String data5, String data6, String data7, String data8,
			String data9, String data10) {

		buffer.append("<sync>\n");
		buffer.append("<key_info>\n");
		buffer.append("<bookid><![CDATA[" + bookId + "]]></bookid>\n");
		buffer.append("<createdt>" + createdDt + "</createdt>\n");
		buffer.append("<sourcedt>" + sourceDt + "</sourcedt>\n");
		buffer.append("<kind>" + kind + "</kind>\n");
		buffer.append("<gubn>" + gubn + "</gubn>\n");
		buffer.append("</key_info>\n");
		buffer.append("<datas>\n");
		// The ten data values are written in argument order, the positions ReadBookSyncsData reads
		// back by index; for example, data1 lands at index 0, which is read as the spine index.
		buffer.append("<data><![CDATA[" + data1 + "]]></data>\n");
		buffer.append("<data><![CDATA[" + data2 + "]]></data>\n");
		buffer.append("<data><![CDATA[" + data3 + "]]></data>\n");
		buffer.append("<data><![CDATA[" + data4 + "]]></data>\n");
		buffer.append("<data><![CDATA[" + data5 + "]]></data>\n");
		buffer.append("<data><![CDATA[" + data6 + "]]></data>\n");
		buffer.append("<data><![CDATA[" + data7 + "]]></data>\n");
		buffer.append("<data><![CDATA[" + data8 + "]]></data>\n");
		buffer.append("<data><![CDATA[" + data9 + "]]></data>\n");
		buffer.append("<data><![CDATA[" + data10 + "]]></data>\n");
		buffer.append("</datas>\n");
		buffer.append("</sync>\n");
	}
	
	public void writeFooter() {
		buffer.append("</syncs>\n");
		buffer.append("</booksyncs>");
	}

}
