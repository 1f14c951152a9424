/*
 * Holds one task as plain strings, including its credits and the id and name of its category. Each
 * field starts null and is set and read through a matching setter and getter, with no checks or
 * conversion.
 */
package CyraDor;

public class TaskItem {
  private String taskId;
  private String taskTitle;
  /**
   * Kept as text; nothing here parses it as a date.
   */
  private String taskDate;
  private String taskContent;
  private String credits;
  private String categoryId;
  private String categoryName;

  public String getTaskId(){
    return taskId;
  }

  public void setTaskId(String taskId){
    this.taskId = taskId;
  }

  public String getTaskTitle(){
    return taskTitle;
  }

  public void setTaskTitle(String taskTitle){
    this.taskTitle = taskTitle;
  }

  public String getTaskDate(){
    return taskDate;
  }

  public void setTaskDate(String taskDate){
    this.taskDate = taskDate;
  }

  public String getTaskContent(){
    return taskContent;
  }

  public void setTaskContent(String taskContent){
    this.taskContent = taskContent;
  }

  public String getCredits(){
    return credits;
  }

  public void setCredits(String credits){
    this.credits = credits;
  }

  public String getCategoryId(){
    return categoryId;
  }

  public void setCategoryId(String categoryId){
    this.categoryId = categoryId;
  }

  public String getCategoryName(){
    return categoryName;
  }

  public void setCategoryName(String categoryName){
    this.categoryName = categoryName;
  }

}
