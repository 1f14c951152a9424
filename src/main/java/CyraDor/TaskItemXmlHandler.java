/*
 * SAX handler that turns each AssignmentEntity element into a TaskItem. startElement creates the
 * item and empties the text buffer, characters appends text, and endElement copies the buffered
 * text into the field that matches the tag name, ignoring case. The item joins the list when its
 * AssignmentEntity closes, so getItemsList is complete only after parsing ends.
 */
package CyraDor;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TaskItemXmlHandler extends DefaultHandler {
  Boolean currentElement = false;
  String currentValue = "";
  TaskItem item = null;
  private ArrayList<TaskItem> itemsList = new ArrayList<TaskItem>();
  
  public ArrayList<TaskItem> getItemsList(){
    return itemsList;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    currentElement = true;
    currentValue = "";
    
    if(localName.equals("AssignmentEntity")){
      item = new TaskItem();
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    currentElement = false;
    
    // Fields go to the item made at the latest AssignmentEntity start, so these tags must sit
    // inside that element.
    if(localName.equalsIgnoreCase("Id")){
      item.setTaskId(currentValue);
    }else if(localName.equalsIgnoreCase("SurveyTitle")){
      item.setTaskTitle(currentValue);
    }else if(localName.equalsIgnoreCase("EndDate")){
      item.setTaskDate(currentValue);
    }else if(localName.equalsIgnoreCase("SurveyDescription")){
      item.setTaskContent(currentValue);
    }else if(localName.equalsIgnoreCase("Credits")){
      item.setCredits(currentValue);
    }else if(localName.equalsIgnoreCase("CategoryId")){
      item.setCategoryId(currentValue);
    }else if(localName.equalsIgnoreCase("CategoryName")){
      item.setCategoryName(currentValue);
    }else if(localName.equalsIgnoreCase("AssignmentEntity") ){
      itemsList.add(item);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if(currentElement){
      currentValue = currentValue + new String(ch, start, length);
    }
  }

}
