/*
 * Parses builder output into a DOM and fetches elements by tag, giving every test in the package
 * the same parser setup.
 */
package com.pelredex.wctp;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Parses a built document for the tests, without fetching its DTD. */
final class Xml
{
   static Element parse(String document) throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(document))).getDocumentElement();
   }

   static Element first(Element root, String tag)
   {
      // Returns null when the tag is absent, so a missing element surfaces as a
      // NullPointerException in the calling assertion.
      return (Element)root.getElementsByTagName(tag).item(0);
   }
}
