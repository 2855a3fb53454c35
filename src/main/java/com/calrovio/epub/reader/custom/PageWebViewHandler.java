/*
 * Dispatches numbered messages that drive chapter pagination for a PageWebView, reading and
 * writing that view's element lists, counts and flags directly. Code 400 either injects MathJax or
 * schedules 101 or 100 after 20 ms. Code 100 builds a semicolon-separated position query and
 * passes it to native code. Code 102 takes a semicolon-separated position string from msg.obj and
 * turns it into spine, image, SVG, table and MathML page data, then broadcasts completion and
 * advances the chapter. Most steps recheck isActive and call stopLoadingPage once the view is
 * deactivated. Other codes inject scripts, toggle MathML, decode images or load a queued chapter.
 */
package com.calrovio.epub.reader.custom;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.ContentItem;
import com.calrovio.epub.reader.entity.HighlightInfo;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.util.FileUtil;

class PageWebViewHandler extends Handler
{
	final PageWebView webView;
	/**
	 * Captured once at construction and passed to the position queries in 100 and 321; cases 102
	 * and 400 read the view's current mode instead.
	 */
	int viewingMode;
	
	PageWebViewHandler(final PageWebView pv)
	{
		webView = pv;
		viewingMode = pv.getCurrentViewingMode();
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 100: 
			{
				if( webView.currentSpineIndex >= 0 )
				{
					// 실행이 중단되어야 하는 상황이라면 더이상 진행하지 않는다.
					if(!webView.isActive)	{  webView.stopLoadingPage();   return;	}
					
					if( webView.paginationMode == 2 )
						webView.resizeMathml();
					
					webView.webView.scrollTo(0, 0);
					
					if(!webView.isActive)	{  webView.stopLoadingPage();   return;	}
					
					// The query starts with "ALL;" and adds one entry per element. Images add
					// their fragment id; the other kinds add
					// anchorNodeId:anchorOffset:focusNodeId:focusOffset: groups. Each entry ends
					// with ';', so a single image with fragment id f1 gives "ALL;f1;".
					String pos = "ALL;";
					
					for(TocItem img : webView.imageElements)				pos = pos + img.fragmentId + ";";
					for(AnnotationEntity svg : webView.svgElements)		pos = pos + svg.anchorNodeId + ":" + svg.anchorOffset + ":" + svg.focusNodeId + ":" + svg.focusOffset + ":" + ";";
					for(AnnotationEntity table : webView.tableElements)	pos = pos + table.anchorNodeId + ":" + table.anchorOffset + ":" + table.focusNodeId + ":" + table.focusOffset + ":" + ";";
					for(ContentItem mml : webView.imageResources)				pos = pos + mml.anchorNodeId + ":" + mml.anchorOffset + ":" + mml.focusNodeId + ":" + mml.focusOffset + ":" + ";";
					for(ContentItem tml : webView.tableResources)				pos = pos + tml.anchorNodeId + ":" + tml.anchorOffset + ":" + tml.focusNodeId + ":" + tml.focusOffset + ":" + ";";
					
					if(!webView.isActive)	{  webView.stopLoadingPage();   return;	}
					
					// MathML inline and table resources go to native code as one combined count,
					// while images, SVGs and tables keep separate counts.
					final int mathCount = webView.imageResources.size() + webView.tableResources.size();
					webView.jniCalrovioGetElementPosArray(webView.webView, webView.imageElementCount, webView.svgElementCount, webView.tableElementCount, 
							mathCount, webView.htmlUnitWidth, webView.htmlUnitHeight, webView.bookInfo.pageSpread, viewingMode, pos);
				}
			}	break;
			case 101:
			{
				webView.beginPagination();
			}	break;
			case 102:
			{
				if(!webView.isActive)	{  webView.stopLoadingPage();   return;	}
				
				// Each ';'-separated token is one position entry, read by the page computations
				// below.
				final String[] posArray = ((String)msg.obj).split(";");
				
				// spine의 np값
				final int pageNp = webView.pageLoader.getSpineDistancePage(webView.bookInfo, webView.spineItems.get(webView.currentSpineIndex).spineIndex);
				
				if(!webView.isActive)	{  webView.stopLoadingPage();   return;	}
				
				// 본문 페이지 추출하기
				webView.pageLoader.computeSpinePages(webView.spineItems.get(webView.currentSpineIndex), pageNp, posArray, webView.htmlUnitWidth, webView.htmlUnitHeight, webView.bookInfo.pageSpread);
				
				// All element kinds share one running index: images start at 1, SVGs follow the
				// images, tables follow both, then MathML inline and MathML tables. For example, 2
				// images and 3 SVGs put the tables at index 6.
				if(!webView.isActive)	{  webView.stopLoadingPage();   return;	}
				
				// 이미지 페이지 추출하기
				if(webView.imageElementCount > 0)
					webView.pageLoader.updateTocPagesFromText(webView.imageElements, 1, pageNp, posArray, webView.htmlUnitWidth, webView.htmlUnitHeight, webView.bookInfo.pageSpread);
				
				if(!webView.isActive)	{  webView.stopLoadingPage();   return;	}
				
				// SVG 이미지 페이지 인덱스 추출하기
				if(webView.svgElementCount > 0)
					webView.pageLoader.applyTocPageText(webView.svgElements, webView.imageElementCount+1, pageNp, posArray, webView.htmlUnitWidth, webView.htmlUnitHeight, webView.bookInfo.pageSpread);
				
				if(!webView.isActive)	{  webView.stopLoadingPage();   return;	}
				
				// 테이블 이미지 페이지 인덱스 추출하기
				if(webView.tableElementCount > 0)
					webView.pageLoader.recalculateTocPages(webView.tableElements, webView.imageElementCount+1+webView.svgElementCount, pageNp, posArray, webView.htmlUnitWidth, webView.htmlUnitHeight, webView.bookInfo.pageSpread);
				
				if(!webView.isActive)	{  webView.stopLoadingPage();   return;	}
				
				int mathmlSize = webView.imageResources.size();
				int mathmlTableSize = webView.tableResources.size();
				
				if(mathmlSize > 0)
				{
					webView.mathmlHelper.saveTags(webView.imageResources, webView.imageElementCount+1+webView.svgElementCount+webView.tableElementCount, pageNp, posArray,
							webView.htmlUnitWidth, webView.htmlUnitHeight, webView.bookInfo, webView.getCurrentViewingMode());
					// The list is cleared after saving, but mathmlSize was read first, so the
					// table offset below still counts these entries.
					webView.imageResources.clear();
				}
				
				if(!webView.isActive)	{  webView.stopLoadingPage();   return;	}
				
				if(mathmlTableSize > 0)
				{
					webView.mathmlHelper.saveTags(webView.tableResources, webView.imageElementCount+1+webView.svgElementCount+webView.tableElementCount+mathmlSize, pageNp, posArray,
							webView.htmlUnitWidth, webView.htmlUnitHeight, webView.bookInfo, webView.getCurrentViewingMode());
					webView.tableResources.clear();
				}		// if
				
				if(!webView.isActive)	{  webView.stopLoadingPage();   return;	}
				
				// The action string is broadcast only once every element kind for this spine has
				// been paged.
				final Intent i = new Intent();
				i.setAction("spine_pagenation_completed");
				webView.context.sendBroadcast(i);
				
				// advanceChapter runs last, after all page data for the current spine has been
				// stored.
				webView.advanceChapter();
			}	break;
			case 150:
			{
				webView.injectCommonScript(webView.context);
				webView.jniGetImgTableInfo( webView.webView );
			}	break;
			case 309:		// Mathjax 구동끝.
			{
				webView.checkMathMLClass();
			}	break;
			case 310:
			{
				webView.jniMathMLOnOff(webView.webView, 1, 1, 1);
			}	break;
			case 311:
			{
				webView.jniMathMLOnOff(webView.webView, 0, 1, 1);
				// MathML is switched with a first argument of 0 here (case 310 passes 1), and
				// memory is released afterwards.
				webView.releaseMemory();
			}	break;
			case 312:
			{
				webView.saveDecodedImage((HighlightInfo) msg.obj);
			}	break;
			case 313:
			{
				final HighlightInfo hi = (HighlightInfo) msg.obj;
				webView.jniChangeSVG2Image(webView.webView, hi.id, hi.note, hi.startOffset, hi.endOffset, webView.bookInfo.fontSize);
				
				// 실행이 중단되어야 하는 상황이라면 더이상 진행하지 않는다.
				if(!webView.isActive)	webView.stopLoadingPage();
			}	break;
			case 314: 
			{
				webView.jniGetHtml(webView.webView);
			}	break;
			case 316: 
			{
				// Collects the decrypted text of each loaded chunk, in list order.
				String opfDir = "";
				
				for(int i=0; i<webView.loadedChunks.size(); i++)
				{
					// The relative path can still begin with the spine OPF dir plus '/', which the
					// next line removes, so "OEBPS/ch1.xhtml" becomes "ch1.xhtml" for
					// readDecryptedText.
					String filePath = FileUtil.getRelativePath(webView.context,
							webView.loadedChunks.get(i), webView.getSpineOpfDir() );
					filePath = filePath.replace(webView.getSpineOpfDir() + "/", "");
					
					final String chunkData = FileUtil.readDecryptedText(webView.getSpineOpfDir(), filePath, webView.bookInfo.bookId,
							webView.bookInfo.drmKey, webView.bookInfo.drmVersion, webView.context);
					opfDir += chunkData;
				}		// for
				
				// Line breaks are removed and double quotes become single quotes, so
				// replaceMathMLClass receives one line with no double quotes.
				opfDir = opfDir.replaceAll("(\\r|\\n)", "");
				opfDir = opfDir.replace("\"", "'");
				webView.replaceMathMLClass(opfDir);
			}	break;
			case 317:
			{
				webView.requestMathmlConversion();
			}	break;
			case 320:
			{
				// Loads the chapter stored in queuedOpfDir, queuedHref and queuedSpineIndex.
				webView.loadChapter(webView.queuedOpfDir, webView.queuedHref, webView.queuedSpineIndex);
			}	break;
			case 321:
			{
				// Single-kind position query: msg.arg1 is passed as the image count with zero SVG,
				// table and MathML counts, and msg.obj as the position string.
				webView.jniCalrovioGetElementPosArray(webView.webView, msg.arg1, 0, 0, 0, webView.htmlUnitWidth, webView.htmlUnitHeight,
						webView.bookInfo.pageSpread, viewingMode, (String) msg.obj);
			}	break;
			case 322:
			{
				webView.handleMathmlElements( (String) msg.obj );
			}	break;
			case 323:
			{
				// Runs only for contentsKind 1. With pageTurning set it calls jniSVGText;
				// otherwise it queues 150 to inject the common script.
				if( webView.contentsKind == 1 )
				{
					// 실행이 중단되어야 하는 상황이라면 더이상 진행하지 않는다.
					if(!webView.isActive)	{  webView.stopLoadingPage();   return;	}
					
					webView.jniFirstRunFunctions(webView.webView);
					
					if(webView.pageTurning)
						webView.jniSVGText(webView.webView);
					
					else
						sendEmptyMessage(150);
				}		// if
			}	break;
			case 400:
			{
				// When pagination mode is 2, viewing mode is not 3 and the document has MathML,
				// MathJax is injected and the break skips scheduling 100 or 101.
				if( webView.paginationMode == 2 && webView.getCurrentViewingMode() != 3  )
				{
					if( webView.getWebviewHaveMathML() )		// 현재 문서의 MathML체크 확인
					{
						webView.injectMathJaxScript();
						break;
					}
				}
				
				// 대기 중인 작업이 있으면 101을 실행, 그렇지 않으면 100을 실행한다.
				if( webView.isQueuePending )
					sendEmptyMessageDelayed(101, 20L);
				else
					sendEmptyMessageDelayed(100, 20L);
			}	break;
			
			default: break;
		}
	}
}
