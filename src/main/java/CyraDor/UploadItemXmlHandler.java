/*
 * Reads the text of a boolean element from SAX events. Each start tag clears the buffer, and
 * characters are kept only until the next end tag. When a boolean element closes, its text becomes
 * the value getUploadList returns, which is null before that and holds the last such element's
 * text.
 */
package CyraDor;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UploadItemXmlHandler extends DefaultHandler {
  Boolean currentElement = false;
  String currentValue = "";
  private String uploadList = null;
  
  public String getUploadList(){
    return uploadList;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    currentElement = true;
    currentValue = "";
    
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    currentElement = false;
    
    if(localName.equals("boolean")){
      uploadList = currentValue;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if(currentElement){
      currentValue = currentValue + new String(ch, start, length);
    }
  }

}
