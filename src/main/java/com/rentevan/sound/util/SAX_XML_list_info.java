/*
 * Builds a list of CSoft records from a SAX parse: each kind element becomes one CSoft filled from
 * its child element texts, and the last count text read is copied onto each kind as it ends. Text
 * is gathered in one shared buffer that every handled element clears after reading. Ignored fields
 * such as pl, softid, abet and argue clear it too, so their text cannot leak into the next value.
 */
package com.rentevan.sound.util;

import com.rentevan.sound.bean.CSoft;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAX_XML_list_info extends DefaultHandler {

	private List<CSoft> m_lstSoft;
	private CSoft m_soft;
	private StringBuffer buffer;
	/**
	 * Kept as a string; an empty count text is not copied onto the kinds that follow.
	 */
	private String m_count = "0";

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// 初始化存储多个实体类对象
		m_lstSoft = new ArrayList<CSoft>();
		// 初始化buffer
		buffer = new StringBuffer();
	}

	public List<CSoft> getProducts() {
		return this.m_lstSoft;

	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// 当开始读取到一个对象的边界时初始化这个对象的自身变量
		if (localName.equals("count") || localName.equals("kind")) {
			m_soft = new CSoft();
		}

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("count")) {
			m_count = buffer.toString().trim();
			buffer.setLength(0);
		} else if (localName.equals("simPic")) {
			// The simPic text is read and discarded; only the buffer reset has an effect.
			buffer.toString().trim();
			buffer.setLength(0);
		}
		// 当结束一个完整的对象边界时添加到List中去
		if (localName.equals("kind")) {
			// Added before setCount; the list holds the same object, so the count still appears on
			// the listed record.
			m_lstSoft.add(m_soft);
			if (!m_count.equals("")) {
				m_soft.setCount(m_count);
			}
		} else if (localName.equals("imgurl")) {
			m_soft.setIcoUrl(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("title")) {
			m_soft.setTitle(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("pl")) {
			// Element names with no CSoft field are still matched so the buffer is cleared.
			buffer.setLength(0);
		} else if (localName.equals("size")) {
			m_soft.setSize(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("xingdeng")) {
			m_soft.setGrade(buffer.toString().trim());
			buffer.setLength(0);
		} else if (localName.equals("softid")) {
			// softid 不做处理，只清空buffer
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
			// Element names are case-sensitive, so language and Language are matched separately;
			// both set the language, and within a record the later one wins.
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
		} else if (localName.equals("abet")) {
			buffer.setLength(0);
		} else if (localName.equals("argue")) {
			buffer.setLength(0);
		} else if (localName.equals("Language")) {
			m_soft.setLanguage(buffer.toString().trim());
			buffer.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one text node across calls, so text is appended until an element end
		// consumes it.
		this.buffer.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
}
