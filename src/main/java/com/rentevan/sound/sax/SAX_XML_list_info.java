/*
 * Parses a software list XML document with SAX into CSoft entries, one per kind element, which
 * getProducts returns once parsing ends. Text from characters accumulates in one buffer, and each
 * recognised element reads and clears it on close. The entry being filled is held in m_soft, and a
 * count value read earlier is copied onto each entry when its kind element closes. startDocument
 * creates the list and the buffer, so it must run before any other callback.
 */
package com.rentevan.sound.sax;

import com.rentevan.sound.bean.CSoft;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAX_XML_list_info extends DefaultHandler {
	private List<CSoft> m_lstSoft;
	private StringBuffer buffer;
	private String m_count = "0";
	private CSoft m_soft;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		m_lstSoft = new ArrayList<CSoft>();
		buffer = new StringBuffer();
	}

	public List<CSoft> getProducts() {
		return this.m_lstSoft;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
							 Attributes attributes) throws SAXException {
		if (localName.equals("count") || localName.equals("kind")) {
			// A count element also starts a fresh CSoft, but only the close of a kind element adds
			// m_soft to the list.
			m_soft = new CSoft();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("count")) {
			m_count = buffer.toString().trim();
			buffer.setLength(0);
		} else if(localName.equals("simPic")){
			buffer.toString().trim();
			buffer.setLength(0);
		}
		
		if (localName.equals("kind")) {
			// The entry is added before its count is set. The list holds the same object, so the
			// later setCount still shows in it. Empty count text leaves the CSoft default of "0".
			m_lstSoft.add(m_soft);
			if (!"".equals(m_count))
				m_soft.setCount(m_count);
		} else if (localName.equals("imgurl")) {
			m_soft.setIcoUrl(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("title")) {
			m_soft.setTitle(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("pl")) {// 评论 不需要处理
			buffer.setLength(0); 

		}else if (localName.equals("size")) {
			m_soft.setSize(buffer.toString().trim());
			buffer.setLength(0);
		}else if (localName.equals("xingdeng")) {
			m_soft.setGrade(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("softid")) {
			m_soft.setSoftID(buffer.toString().trim());
			// The download link is derived from the ID here. If a url element follows within the
			// same entry, its text replaces this value.
			m_soft.setURL("http://m.softstore.example/xml.asp?a=4&id="
					+ m_soft.getSoftID());
			buffer.setLength(0);
		} else if (localName.equals("softVersion")) {
			m_soft.setVer(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("vercode")) {
			m_soft.setVerCode(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("pname")) {
			m_soft.setPackageName(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("Content")) {
			m_soft.setContent(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("url")) {
			m_soft.setURL(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("language")) {
			m_soft.setLanguage(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("money")) {
			m_soft.setMoney(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("system")) {
			m_soft.setSystem(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("PreviewImg")) {
			m_soft.setImageUrl(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("time")) {
			m_soft.setTime(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("abet")) {// 列表内容展示 不需要处理
			buffer.setLength(0);
		}else if (localName.equals("argue")) {// 不需要处理
			buffer.setLength(0);
		}else
		
		if (localName.equals("Language")) {
            m_soft.setLanguage(buffer.toString().trim());
            buffer.setLength(0);
        }
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// 注意用append方法，否则会覆盖掉前面获取的值
		buffer.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
}
