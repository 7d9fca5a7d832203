import java.util.Vector;

import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import lib.TextBox;

public final class PagedTextBox extends TextBox {
  private final String hint;

  private StringBuffer textBuffer;
  private int maxSize;
  private final int pageSize;
  private int pageCount;
  private int pageIndex;

  private int selStart;
  private int selEnd;
  private static boolean selecting;
  private static int lastLength;
  private static int savedLength;

  private static String[] translitTable;

  public static String lastText;
  public static Vector history;
  public static int lengthLimit;
  public boolean dirty;

  private String title;
  private int pendingCaret = -1;
  public int unusedMode;

  static {
    Static.regClass(7);
    initStatics();
  }

  public PagedTextBox(String hint, String initialValue, int maxLength, int pageSize, int constraints, boolean forceTicker) {
    super(forceTicker && Utils.customTitle ? null : hint, "", maxLength, constraints);
    this.hint = hint;
    if (forceTicker && Utils.customTitle) {
      this.title = hint;
      if (Utils.titleTicker) {
        setTicker(new Ticker(Utils.prepareText(hint)));
      }
    }
    this.lengthLimit = setMaxSize(maxLength);
    this.pageSize = pageSize;
    if (history == null) {
      history = new Vector(0);
    }
    setText(Utils.prepareText(initialValue));
    this.pageCount = 1;
    this.pageIndex = 1;
  }

  public final void setTitle(String title) {
    if(!Utils.customTitle) {
      super.setTitle(title);
      return;
    }
    this.title = title;
    if (Utils.titleTicker) {
      setTicker(new Ticker(Utils.prepareText(this.title)));
    }
  }

  public final String getValue() {
    commitPage();
    StringBuffer fill;
    String value = textBuffer.toString();
    if (value == null || value.length() == 0 || getConstraints() != TextField.PHONENUMBER) {
      return value;
    }
    fill = new StringBuffer(value);
    for (int i = 0; i < fill.length(); ) {
      char c = fill.charAt(i);
      if (Character.isDigit(c) || c == '(' || c == ')' || c == '-' || c == '+' || c == ' ') {
        i++;
      } else {
        fill.deleteCharAt(i);
      }
    }
    return new String(fill);
  }

  public final String getTitle() {
    if (!Utils.customTitle) {
      return super.getTitle();
    }
    return title;
  }

  public final String getHint() {
    return hint;
  }

  public final void setString(String text) {
    setText(text);
  }

  public final void setText(String text) {
    textBuffer = new StringBuffer(text);
    lastLength = textBuffer.length();
    refreshPage();
  }

  public final void clearDisplay() {
    super.setString("");
  }

  public final char[] getChars() {
    commitPage();
    char[] dest = new char[textBuffer.length()];
    textBuffer.getChars(0, textBuffer.length(), dest, 0);
    return dest;
  }

  public final String getText() {
    return textBuffer.toString();
  }

  public final int getPageCount() { return pageCount; }
  public final int getPageIndex() { return pageIndex; }

  public final int setMaxSize(final int size) {
    try { return maxSize = super.setMaxSize(size); } catch(Exception ee) { return maxSize = setMaxSize(size >> 1); }
  }

  public final int getMaxSize() { return maxSize; }

  public static boolean isSelecting() { return selecting; }

  public final void setPendingCaret(int pos) {
    pendingCaret = pos;
  }

  public final int getCaretPosition() {
    final int pending = pendingCaret;
    pendingCaret = -1;
    return pending != -1 ? pending : super.getCaretPosition();
  }

  public final void nextPage() {
    commitPage();
    updatePageCount();
    if (pageIndex == pageCount) pageCount++;
    ++pageIndex;
    refreshPage();
  }

  public final void previousPage() {
    if (pageIndex == 1) return;
    commitPage();
    updatePageCount();
    --pageIndex;
    refreshPage();
  }

  public final void setPageIndex(int value) {
    commitPage();
    updatePageCount();
    if (value <= 0) value = 1;
    if (value > pageCount) value = pageCount;
    pageIndex = value;
    refreshPage();
  }

  private int updatePageCount() {
    if (pageSize > 0) pageCount = textBuffer.length() / pageSize + 1;
    return pageCount;
  }

  // Writes the currently displayed page back into the full text buffer.
  private void commitPage() {
    final int start = Utils.min(getPageOffset(true), textBuffer.length());
    final int end = Utils.min(start + pageSize, textBuffer.length());
    try { textBuffer.delete(start, end).insert(start, getString()); } catch (Exception ee) {}
  }

  // Shows the slice of the full text buffer that belongs to the current page.
  private void refreshPage() {
    int offset = getPageOffset(true);
    if (offset < 0) offset = 0;
    final int start = Utils.min(offset, textBuffer.length());
    final int end = Utils.min(start + pageSize, textBuffer.length());
    super.setString("");
    try { super.setString(textBuffer.toString().substring(start, end)); } catch (Exception ee) { super.setString(""); }
    Utils.updateTextBox(this);
    lastLength = textBuffer.length();
  }

  public final void refresh() {
    commitPage();
    updatePageCount();
    refreshPage();
  }

  public final void markSelection() {
    clearSelection();
    if (lastLength == computeLength()) {
      selStart = getCaretPosition() + getPageOffset(true);
      selecting = true;
      savedLength = lastLength;
    } else {
      refresh();
    }
  }

  private int computeLength() {
    final StringBuffer tempBuffer = new StringBuffer(textBuffer.toString());
    final int start = Utils.min(getPageOffset(true), tempBuffer.length());
    final int end = Utils.min(start + pageSize, tempBuffer.length());
    try { tempBuffer.delete(start, end).insert(start, getString()); } catch (Exception ee) {}
    return tempBuffer.length();
  }

  public final void clearSelection() {
    selStart = 0;
    selEnd = 0;
    selecting = false;
  }

  public final void cutSelection(final boolean remember) {
    if (savedLength == computeLength()) {
      selEnd = getCaretPosition() + getPageOffset(true);
      selecting = false;
      String value = getValue();
      if (value != null && value.length() > 0) {
        final int a = Utils.min(selStart, selEnd);
        final int b = Utils.max(selStart, selEnd);
        addToHistory(lastText = value.substring(Utils.max(a, 0), Utils.min(b, value.length())), remember);
      }
    } else {
      refresh();
    }
    clearSelection();
  }

  public final void saveText(final boolean remember) {
    clearSelection();
    getValue();
    String value = getString();
    if (value == null || value.length() <= 0) {
      return;
    }
    lastText = value;
    addToHistory(value, remember);
  }

  public static void addToHistory(final String value, final boolean remember) {
    if (!remember || value == null || value.length() <= 0) {
      return;
    }
    if (history == null) {
      history = new Vector(1);
    }
    if (history.isEmpty()) {
      history.addElement(value);
      return;
    }
    history.insertElementAt(value, 0);
  }

  public final void pasteLast(final boolean useCursor) {
    insertText(lastText, useCursor);
  }

  public final void insertText(String value, boolean useCursor) {
    int pos = (useCursor ? getCaretPosition() : 0) + getPageOffset(useCursor);
    commitPage();
    if (pos >= 0 && textBuffer.length() > 0 && pos < textBuffer.length()) {
      textBuffer.insert(pos, value);
    } else {
      textBuffer.append(value);
    }
    updatePageCount();
    if (Utils.directInsert) {
      super.insert(value, Utils.min(pos - getPageOffset(true), super.size()));
      Utils.updateTextBox(this);
      lastLength = textBuffer.length();
    } else {
      refreshPage();
    }
    clearSelection();
  }

  public static void clearLast() {
    lastText = "";
  }

  // Offset of the current page in the full text; with committed == false the displayed length is added.
  private int getPageOffset(boolean committed) {
    return (pageIndex - 1) * pageSize + (committed ? 0 : size());
  }

  public final void transliterate(final boolean engToRus) {
    commitPage();
    if (textBuffer == null || textBuffer.length() == 0) {
      return;
    }
    if (engToRus) {
      for (int i = 0; i < textBuffer.length(); ) {
        char currentLower;
        char currentRaw = textBuffer.charAt(i);
        currentLower = Utils.toLower(currentRaw);
        boolean upperCase = currentLower != currentRaw;
        int o = "абвгдезиклмнопрстуфцыьёжйхчшщъэюя".indexOf(currentLower);
        if (o != -1) {
          textBuffer.deleteCharAt(i);
          final String translitValue = translitTable[o];
          textBuffer.insert(i, upperCase ? translitValue.toUpperCase() : translitValue);
          i += translitValue.length();
          continue;
        }
        i++;
      }
    } else {
      StringBuffer fillBuffer = new StringBuffer(0);
      for (int i = 0; i < textBuffer.length(); i++) {
        int index = -1;
        boolean compositeSymbol = false;
        boolean upperCase = false;
        fillBuffer.setLength(0);
        fillBuffer.append(Utils.toLower(textBuffer.charAt(i)));
        if (i < textBuffer.length() - 1) {
          fillBuffer.append(Utils.toLower(textBuffer.charAt(i + 1)));
        }
        for (int j = 0; j < translitTable.length; j++) {
          if (fillBuffer.toString().startsWith(translitTable[j])) {
            index = j;
            compositeSymbol = translitTable[j].length() == 2;
            char currentRaw = textBuffer.charAt(i);
            upperCase = Utils.toLower(currentRaw) != currentRaw;
          }
        }
        if (index != -1) {
          textBuffer.deleteCharAt(i);
          if (compositeSymbol) textBuffer.deleteCharAt(i);
          textBuffer.insert(i, upperCase ? Utils.toUpper("абвгдезиклмнопрстуфцыьёжйхчшщъэюя".charAt(index))
              : "абвгдезиклмнопрстуфцыьёжйхчшщъэюя".charAt(index));
        }
      }
    }
    refreshPage();
  }

  public final void returnToBrowser() {
    if (Browser.instance.inputTarget == null || !Browser.instance.inputTarget.editable) {
      return;
    }
    Browser.instance.takeInput(this);
    Browser.instance.inputTarget.state = 1;
    Browser.instance.resume();
  }

  public static void initStatics() {
    lastText  = "";
    translitTable = Utils.split("", 33, '\u0000');
  }

  public static void resetStatics() {
    lastText = null;
    history = null;
    lengthLimit = 0;
    selecting = false;
    lastLength = 0;
    savedLength = 0;
    translitTable = null;
  }
}
