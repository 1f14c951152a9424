/*
 * Collects the text of a Credits element from SAX events. Each start tag empties the buffer, and
 * character data is appended only between a start tag and the next end tag. The closing Credits
 * tag copies the buffer into the value that getCreditsList returns, which stays null until that
 * tag ends.
 */
package CyraDor;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CreditsItemXmlHandler extends DefaultHandler {
  Boolean currentElement = false;
  String currentValue = "";
  private String creditsList = null;
  
  public String getCreditsList(){
    return creditsList;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    currentElement = true;
    currentValue = "";
    
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    currentElement = false;
    
    // The match is on localName and is case-sensitive. With several Credits elements, the last one
    // to end wins.
    if(localName.equals("Credits")){
      creditsList = currentValue;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if(currentElement){
      currentValue = currentValue + new String(ch, start, length);
    }
  }

}
