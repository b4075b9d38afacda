package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for MuPDF's page view (the renderer is not served): it opens a downloaded PDF, counts
 * its pages and shows the number of the page displayed instead of drawing it. A tap on the right
 * half turns to the next page, on the left half to the previous one.
 */
public class MuPDFReaderView extends TextView {
	private final int pageCount;
	private int current = -1;

	public MuPDFReaderView(Context context, String path) throws IOException {
		super(context);
		String pdf = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
		if (!pdf.startsWith("%PDF")) throw new IOException("Not a PDF: " + path);
		int pages = 0;
		// Pages are counted by matching /Type /Page markers in the raw file text, not by parsing
		// the document as MuPDF does.
		for (Matcher m = Pattern.compile("/Type\\s*/Page(?![a-z])").matcher(pdf); m.find(); ) pages++;
		pageCount = pages;
		setGravity(Gravity.CENTER);
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getCurrentIndex() {
		return current;
	}

	public void setDisplayedViewIndex(int index) {
		index = Math.max(0, Math.min(index, pageCount - 1));
		if (index == current) return;
		current = index;
		setText("Page " + (index + 1) + " / " + pageCount);
		onMoveToChild(index);
	}

	protected void onMoveToChild(int index) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			setDisplayedViewIndex(current + (event.getX() > getWidth() / 2f ? 1 : -1));
		}
		return true;
	}
}
