/*
 * Collects RingInfo objects from a SAX parse: each Ring element's id attribute and child element
 * texts fill one object, which is added to the list when the Ring ends. One shared text buffer
 * gathers characters and is cleared after each recognized field. The last count value read is
 * stamped on every Ring ended after it.
 */
package com.rentevan.sound.util;

import com.rentevan.sound.bean.RingInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAX_XML_RingInfo extends DefaultHandler {

	private List<RingInfo> m_lstRing;
	private RingInfo m_ring;
	private StringBuffer buffer;
	/**
	 * Starts at "0" so Integer.valueOf succeeds for rings ended before any count element.
	 */
	private String m_count = "0";

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// 初始化存储多个实体类对象
		m_lstRing = new ArrayList<RingInfo>();
		// 初始化buffer
		buffer = new StringBuffer();
	}

	/**
	 * Returns the list from the latest parse; it is null until startDocument runs.
	 */
	public List<RingInfo> getProducts() {
		return this.m_lstRing;

	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// 当开始读取到一个对象的边界时初始化这个对象的自身变量
		if (localName.equals("count")) {
			m_ring = new RingInfo();
		} else if (localName.equals("Ring")) {
			m_ring = new RingInfo();
			// A missing or non-numeric id makes Integer.valueOf throw, which stops the parse.
			m_ring.setId(Integer.valueOf(attributes.getValue("id")));
		}

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("count")) {
			m_count = buffer.toString().trim();
			buffer.setLength(0);
		}
		// 当结束一个完整的对象边界时添加到List中去
		if (localName.equals("Ring")) {
			// The buffer is not cleared at Ring end, so whitespace between elements is carried
			// into the next field's text; trim removes it, e.g. "\n  " followed by "Song" becomes
			// "Song".
			m_ring.setCount(Integer.valueOf(m_count));
			m_lstRing.add(m_ring);
		} else if (localName.equals("RingName")) {
			m_ring.setRingName(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("TitleName")) {
			m_ring.setTitleName(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("RingSize")) {
			// Non-numeric RingSize text throws NumberFormatException.
			m_ring.setRingSize(Long.valueOf(buffer.toString().trim()));
			buffer.setLength(0);
		} else if (localName.equals("author")) {
			m_ring.setAuthor(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("DownloadTimes")) {
			m_ring.setDownloadtTmes(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("Grade")) {
			m_ring.setGradel(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("SongTime")) {
			m_ring.setSongTime(buffer.toString().trim());
			buffer.setLength(0);
		} 
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one text node in several calls, so text is appended rather than
		// replaced.
		this.buffer.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
}
