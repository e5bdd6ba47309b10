/*
 * Parses a ring list XML document with SAX into RingInfo objects, one per Ring element, which
 * getProducts returns after parsing. Element text collects in a shared buffer through characters
 * and is read and cleared when a known child element closes. The last count value read is stamped
 * onto each ring as the ring closes. startDocument creates both the list and the buffer, so it
 * must run first, and it replaces them for each new document.
 */
package com.rentevan.sound.sax;

import com.rentevan.sound.bean.RingInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAX_XML_RingInfo extends DefaultHandler{
	private List<RingInfo> m_lstRing;
	private StringBuffer buffer;
	private String m_count = "0";
	private RingInfo m_ring;
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		m_lstRing = new ArrayList<RingInfo>();
		buffer = new StringBuffer(); 
	}

	public List<RingInfo> getProducts()
	{
		return this.m_lstRing;
	}
	@Override
	public void startElement(String uri, String localName, String qName,
							 Attributes attributes) throws SAXException {
		if (localName.equals("count")) m_ring = new RingInfo();
		else if (localName.equals("Ring")) {
			m_ring = new RingInfo();
			// Integer.valueOf throws NumberFormatException if the id attribute is missing or is
			// not a decimal integer, which aborts the parse.
			m_ring.setId(Integer.valueOf(attributes.getValue("id")));
		} 
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("count"))
		{
			// The value is kept across rings and applied at each Ring end, so a count of 12 read
			// earlier becomes the count of every ring that closes after it.
			m_count = buffer.toString().trim();
			buffer.setLength(0);
		}
		if (localName.equals("Ring")) {
			m_ring.setCount(Integer.valueOf(m_count));
			 m_lstRing.add(m_ring);

			}else
		if (localName.equals("RingName")) {
			m_ring.setRingName(buffer.toString().trim());
			buffer.setLength(0);
			
		}else
		if (localName.equals("TitleName")) {
			m_ring.setTitleName(buffer.toString().trim());
			buffer.setLength(0);
			
		}else
		if (localName.equals("RingSize")) {
			// Long.valueOf throws on empty or non-numeric size text. The trim first removes
			// whitespace gathered between elements, because the buffer is cleared only after
			// handled elements.
			m_ring.setRingSize(Long.valueOf(buffer.toString().trim()));
			buffer.setLength(0);
			
		}else
		    if (localName.equals("author")) {
			    m_ring.setAuthor(buffer.toString().trim());
			    buffer.setLength(0);
		    }else
		        if (localName.equals("DownloadTimes")) {
			        m_ring.setDownloadtTmes(buffer.toString().trim());
			        buffer.setLength(0);
		        }
		
		   else
		    if (localName.equals("Grade")) {
			    m_ring.setGradel(buffer.toString().trim());
			    buffer.setLength(0);
		    }else
		            if (localName.equals("SongTime")) {
			            m_ring.setSongTime(buffer.toString().trim());
			            buffer.setLength(0);
		            }
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		//注意用append方法，否则会覆盖掉前面获取的值
		buffer.append(ch,start,length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
}
