/*
 * Reads a table-definition XML resource from the classpath with SAX and turns it into a list of
 * TableDef objects, each with its ColumnDef entries, primary key name and optional ForeignKeyDef.
 * The handler works as a state machine. startElement accepts only the children allowed in the
 * current state, pushes that state on a stack and moves to the child's state. endElement stores
 * the collected text for the state it is leaving, then pops back to the parent. The accepted
 * nesting is db, then table, then name, field, primaryKey or foreignKey, with field and foreignKey
 * holding their own text elements.
 */
package diplomat.server.db.sql;

import diplomat.common.ServerException;
import diplomat.server.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DefinitionParser extends DefaultHandler{
  /**
   * State 0 is outside db, 2 is inside db, 13 inside table, 3 inside field and 8 inside
   * foreignKey; the rest are text elements whose content is stored when they close.
   */
  private int state;
  /**
   * Holds the states of the enclosing open elements, so each end tag restores its parent's state.
   */
  private Stack stack;
  /**
   * Reset at every start tag, so it holds only the text since the most recent one.
   */
  private StringBuffer chars;
  private String resourceName;
  private List tables;
  /**
   * Objects under construction: each is replaced when its start tag opens and handed to its owner
   * at the matching end tag.
   */
  private TableDef tableDef;
  private ColumnDef fieldDef;
  private ForeignKeyDef fkeyDef;

  public DefinitionParser(String filename){
    this.resourceName = filename;
  }
  
  /**
   * Loads the resource through this class's class loader, so resourceName is a classpath path, not
   * a file path. A missing resource, parser setup failure, SAX error or I/O error becomes a
   * ServerException.
   */
  public List parse() throws ServerException{
    InputStream is = null;
    try{
		is = getClass().getClassLoader().getResourceAsStream(resourceName);
		if (is == null) throw new ServerException("SQL DB definition not found: "+resourceName);
		SAXParserFactory.newInstance().newSAXParser().parse(is, this);
		// Ensures callers always receive a non-null list.
		if (tables == null) tables = new ArrayList();//Avoid null pointer exc
		return tables;
    }
    catch(ParserConfigurationException ex){throw new ServerException("Error sql db defn file parser", ex);}
    catch(SAXException ex){throw new ServerException("Error parsing sql db defn file",ex);}
    catch(IOException ex){throw new ServerException("Error parsing sql db defn file",ex);}
    finally{IoUtil.close(is);}
  }
  
  // implementing ContentHandler interface
  @Override
  public void characters(char[]ch, int start, int length){
    // SAX may deliver one element's text in several chunks, so the chunks are appended rather than
    // assigned.
    chars.append(ch, start, length);
  }
  
  @Override
  public void endDocument() throws SAXException{
    if (state != 0){ // return to initial state is ok
      throw new SAXException("Invalid state at end of doc: "+state);
    }
  }
  
  @Override
  public void endElement(String namespaceURI, String lName, String qName){
    // The state being left tells which element just closed. Text states copy the text into the
    // current object, while states 3, 8 and 13 attach the finished column, foreign key or table to
    // its owner.
    switch (state){
      case 1:
        fkeyDef.setConstraintName(chars.toString());
        break;
      case 3:
        tableDef.addColumn(fieldDef);
        break;
      case 4:
        // Non-numeric text throws NumberFormatException, which parse does not turn into
        // ServerException.
        fieldDef.setLength(Integer.parseInt(chars.toString()));
        break;
      case 5:
        fieldDef.setName(chars.toString());
        break;
      case 6:
        fieldDef.setType(SqlType.fromSqlName(chars.toString()));
        break;
      case 7:
        fkeyDef.setFieldName(chars.toString());
        break;
      case 8:
        tableDef.setForeignKey(fkeyDef);
        break;
      case 9:
        // Boolean.parseBoolean treats anything except "true", in any letter case, as false.
        fieldDef.setNullAllowed(Boolean.parseBoolean(chars.toString()));
        break;
      case 10:
        fkeyDef.setParentField(chars.toString());
        break;
      case 11:
        fkeyDef.setParentTable(chars.toString());
        break;
      case 12:
        tableDef.setPrimaryKey(chars.toString());
        break;
      case 13:
        tables.add(tableDef);
      	break;
      case 14:
        tableDef.setName(chars.toString());
        break;
      case 15:
        fieldDef.setTruncateLeft(Boolean.parseBoolean(chars.toString()));
        break;
      default:
        break;
    }
    // Runs after every end tag, including ignored ones, to keep the stack in step with the
    // nesting.
    state = ((Integer)stack.pop()).intValue();
  }
  
  @Override
  public void startDocument(){
    state = 0;
    stack = new Stack();
  }
  
  @Override
  public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException{
    // Example: db, table, field, name moves the state 0 to 2 to 13 to 3 to 5 while pushing 0, 2,
    // 13 and 3; closing name stores the column name and pops back to 3.
    switch (state){
      case 0: //looking for <db>
        if (qName.equals("db")){
          stack.push(new Integer(state));
          state = 2;
          tables = new ArrayList();
        }
        else throw new SAXException("Unexpected start element: "+qName);
        break;
      case 2: //looking for <table> start element
        if (qName.equals("table")){
          stack.push(new Integer(state));
          state = 13;
          tableDef = new TableDef();
        }
        else throw new SAXException("Unexpected start element: "+qName);
        break;
      case 3: //looking for <field> items
        if (qName.equals("name")){
          stack.push(new Integer(state));
          state = 5;
        }
        else if (qName.equals("type")){
          stack.push(new Integer(state));
          state = 6;
        }
        else if (qName.equals("length")){
          stack.push(new Integer(state));
          state = 4;
        }
        else if (qName.equals("nullAllowed")){
          stack.push(new Integer(state));
          state = 9;
        }
        else if (qName.equals("truncateLeft")){
          stack.push(new Integer(state));
          state = 15;
        }
        else {
          throw new SAXException("Unexpected start element: "+qName);
        }
        break;
      case 8: //look for foreign key info
        if (qName.equals("constraint")){
          stack.push(new Integer(state));
          state = 1;
        }
        else if (qName.equals("fieldName")){
          stack.push(new Integer(state));
          state = 7;
        }
        else if (qName.equals("parentTable")){
          stack.push(new Integer(state));
          state = 11;
        }
        else if (qName.equals("parentField")){
          stack.push(new Integer(state));
          state = 10;
        }
        else {
          throw new SAXException("Unexpected start element: "+qName);
        }
        break;
      case 13: //looking for <table> items
        if (qName.equals("name")){
          stack.push(new Integer(state));
          state = 14;
        }
        else if (qName.equals("field")){
          stack.push(new Integer(state));
          state = 3;
          fieldDef = new ColumnDef();
        }
        else if (qName.equals("primaryKey")){
          stack.push(new Integer(state));
          state = 12;
        }
        else if (qName.equals("foreignKey")){
          stack.push(new Integer(state));
          state = 8;
          fkeyDef = new ForeignKeyDef();
        }
        else {
          throw new SAXException("Unexpected start element: "+qName);
        }
        break;
      default:
        // Text states land here, so any element nested inside a text element such as name is
        // rejected.
        throw new SAXException("Start element encounted while in unexpected state: "+state);
    }
    chars = new StringBuffer();
  }
}
