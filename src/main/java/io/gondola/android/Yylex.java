package io.gondola.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Lexical scanner for expressions.
 */
class Yylex extends GondolaExpression {

  /** this character denotes the end of file */
  final public static int YYEOF = -1;

  /** lexical states */
  final public static int YYINITIAL = 0;

  /** token types returned by yylex() */
  final public static int EQ = 257;
  final public static int NE = 258;
  final public static int LT = 259;
  final public static int LE = 260;
  final public static int GT = 261;
  final public static int GE = 262;
  final public static int NUMBER = 263;
  final public static int VARIABLE = 264;
  final public static int STRING = 265;
  final public static int EOS = 266;
  final public static int QUOTE = 267;
  final public static int AND = 268;
  final public static int OR = 269;
  final public static int NG = 270;
  final public static int LPAREN = 271;
  final public static int RPAREN = 272;

  /**
   * Translates a lexical state to the start state of the DFA
   */
  final private static int ZZ_LEXSTATE[] = { 0, 0 };

  /** 
   * Translates characters to character classes
   */
  final private static String yycmap_packed = 
    "\u0001\u0013\t\0\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0005\u0013\0\u0001\u000b\u0001\u0003\u0005\0\u0001\u0011\u0001\u0012\u0004\0\u0001\u0002\u0001\0\n\u0001\u0002\0\u0001\t\u0001\b\u0001\n\u0002\0\u001a\u0006\u0001\0\u0001\u0004\u0002\0\u0001\u0007\u0001\0\u0001\f\u0002\u0006\u0001\u000e\t\u0006\u0001\r\u0001\u000f\u0002\u0006\u0001\u0010\b\u0006\n\0\u0001\u0005\u1fa2\0\u0001\u0005\u0001\u0005\udfd6\0";

  /** 
   * Translates characters to character classes
   */
  final private static char [] yycmap = yy_unpack_cmap(yycmap_packed);

  /**
   * Translates DFA states to action switch labels.
   */
  final private static String yy_action_packed =
    "\u0001\0\u0001\u0001\u0001\u0002\u0001\u0001\u0001\u0003\u0001\u0001\u0001\u0004\u0001\u0005\u0001\u0006\u0002\u0003\u0001\u0007\u0001\b\u0001\t\u0003\0\u0001\n\u0001\u000b\u0001\f\u0001\r\u0001\u0003\u0001\u000e\u0001\u0002\u0002\u000f\u0001\u0010";

  /**
   * Translates DFA states to action switch labels.
   */
  final private static int [] ZZ_ACTION = yy_unpack_action();

  /** 
   * Translates a state to a row index in the transition table
   */
  final private static int yy_rowMap [] = { 
        0,    20,    40,    60,    80,   100,   120,   140, 
      160,   180,   200,    20,    20,    20,   220,   240, 
      260,    20,    20,    20,    20,   280,    80,   220, 
       20,   240,    80
  };

  /** 
   * The packed transition table of the DFA
   */
  final private static String yy_packed = 
    "\u0001\u0002\u0001\u0003\u0001\u0002\u0001\u0004\u0001\u0002\u0001\0\u0001\u0005\u0001\u0002\u0001\u0006\u0001\u0007\u0001\b\u0001\t\u0001\n\u0002\u0005\u0001\u000b\u0001\u0005\u0001\f\u0001\r\u0001\u000e\u0015\0\u0001\u0003\u0001\u000f\u0011\0\u0003\u0010\u0001\0\u0001\u0011\u000f\u0010\u0001\0\u0001\u0005\u0004\0\u0002\u0005\u0004\0\u0005\u0005\u000b\0\u0001\u0012\u0013\0\u0001\u0013\u0013\0\u0001\u0014\u0013\0\u0001\u0015\f\0\u0001\u0005\u0004\0\u0002\u0005\u0004\0\u0001\u0005\u0001\u0016\u0003\u0005\u0004\0\u0001\u0005\u0004\0\u0002\u0005\u0004\0\u0004\u0005\u0001\u0017\u0004\0\u0001\u0018\u0012\0\u0003\u0010\u0001\u0019\u0001\u0011\u0012\u0010\u0001\u001a\u0001\u0011\u000f\u0010\u0001\0\u0001\u0005\u0004\0\u0002\u0005\u0004\0\u0002\u0005\u0001\u001b\u0002\u0005\u0003\0";

  /** 
   * The transition table of the DFA
   */
  final private static int yytrans [] = yy_unpack();


  /* error codes */
  final private static int YY_UNKNOWN_ERROR = 0;
  final private static int YY_NO_MATCH = 1;
  final private static int YY_PUSHBACK_2BIG = 2;

  /* error messages for the codes above */
  final private static String YY_ERROR_MSG[] = {
    "Unkown internal scanner error",
    "Error: could not match input",
    "Error: pushback value was too large"
  };

  /**
   * YY_ATTRIBUTE[aState] contains the attributes of state <code>aState</code>
   */
  private final static byte YY_ATTRIBUTE[] = {
     0,  9,  1,  1,  1,  1,  1,  1,  1,  1,  1,  9,  9,  9,  0,  0, 
     0,  9,  9,  9,  9,  1,  1,  1,  9,  1,  1
  };

  /** the input device */
  private Reader yy_reader;

  /** the current state of the DFA */
  private int yy_state;

  /** the current lexical state */
  private int yy_lexical_state = YYINITIAL;

  /** this buffer contains the current text to be matched and is
      the source of the yytext() string */
  private char yy_buffer[] = new char[16384];

  /** the textposition at the last accepting state */
  private int yy_markedPos;

  /** the current text position in the buffer */
  private int yy_currentPos;

  /** startRead marks the beginning of the yytext() string in the buffer */
  private int yy_startRead;

  /** endRead marks the last character in the buffer, that has been read
      from input */
  private int yy_endRead;

  /** number of newlines encountered up to the start of the matched text */
  private int yyline;

  /** the number of characters up to the start of the matched text */
  private int yychar;

  /**
   * the number of characters from the last newline up to the start of the 
   * matched text
   */
  private int yycolumn;

  /** 
   * yy_atBOL == true <=> the scanner is currently at the beginning of a line
   */
  private boolean yy_atBOL = true;

  /** yy_atEOF == true <=> the scanner is at the EOF */
  private boolean yy_atEOF;

  /** denotes if the user-EOF-code has already been executed */
  private boolean yy_eof_done;

  /* user code: */
    Yylex(InputStream is) {
        this(new InputStreamReader(is, Charset.forName("UTF-8")));
    }
    void yyerror(String msg) {
    }
    int yywrap() {
        return 1;
    }


  /**
   * Creates a new scanner
   * There is also a java.io.InputStream version of this constructor.
   *
   * @param   in  the java.io.Reader to read input from.
   */
  Yylex(Reader in) {
    this.yy_reader = in;
  }


  /** 
   * Unpacks the compressed character translation table.
   *
   * @param packed   the packed character translation table
   * @return         the unpacked character translation table
   */
  private static char [] yy_unpack_cmap(String packed) {
    char [] map = new char[0x10000];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */
    while (i < 84) {
      int  count = packed.charAt(i++);
      char value = packed.charAt(i++);
      do map[j++] = value; while (--count > 0);
    }
    return map;
  }


  /** 
   * Unpacks the compressed action table.
   *
   * @return         the unpacked action table
   */
  private static int [] yy_unpack_action() {
    int [] actions = new int[27];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */
    while (i < yy_action_packed.length()) {
      int  count = yy_action_packed.charAt(i++);
      int  value = yy_action_packed.charAt(i++);
      do actions[j++] = value; while (--count > 0);
    }
    return actions;
  }


  /** 
   * Unpacks the compressed DFA transition table.
   *
   * @return         the unpacked transition table
   */
  private static int [] yy_unpack() {
    int [] trans = new int[300];
    int i = 0;  /* index in packed string  */
    int j = 0;  /* index in unpacked array */
    while (i < yy_packed.length()) {
      int  count = yy_packed.charAt(i++);
      int  value = yy_packed.charAt(i++);
      value--;
      do trans[j++] = value; while (--count > 0);
    }
    return trans;
  }


  /**
   * Refills the input buffer.
   *
   * @return      <code>false</code>, iff there was new input.
   * 
   * @exception   IOException  if any I/O-Error occurs
   */
  private boolean yy_refill() throws IOException {

    /* first: make room (if you can) */
    if (yy_startRead > 0) {
      System.arraycopy(yy_buffer, yy_startRead, 
                       yy_buffer, 0, 
                       yy_endRead-yy_startRead);

      /* translate stored positions */
      yy_endRead-= yy_startRead;
      yy_currentPos-= yy_startRead;
      yy_markedPos-= yy_startRead;
      yy_startRead = 0;
    }

    /* is the buffer big enough? */
    if (yy_currentPos >= yy_buffer.length) {
      /* if not: blow it up */
      char newBuffer[] = new char[yy_currentPos*2];
      System.arraycopy(yy_buffer, 0, newBuffer, 0, yy_buffer.length);
      yy_buffer = newBuffer;
    }

    /* finally: fill the buffer with new input */
    int numRead = yy_reader.read(yy_buffer, yy_endRead, 
                                            yy_buffer.length-yy_endRead);

    if (numRead > 0) {
      yy_endRead+= numRead;
      return false;
    }
    // unlikely but not impossible: read 0 characters, but not at end of stream    
    if (numRead == 0) {
      int c = yy_reader.read();
      if (c == -1) {
        return true;
      } else {
        yy_buffer[yy_endRead++] = (char) c;
        return false;
      }     
    }

	// numRead < 0
    return true;
  }

    
  /**
   * Closes the input stream.
   */
  final public void yyclose() throws IOException {
    yy_atEOF = true;            /* indicate end of file */
    yy_endRead = yy_startRead;  /* invalidate buffer    */

    if (yy_reader != null)
      yy_reader.close();
  }


  /**
   * Resets the scanner to read from a new input stream.
   * Does not close the old reader.
   *
   * All internal variables are reset, the old input stream 
   * <b>cannot</b> be reused (internal buffer is discarded and lost).
   * Lexical state is set to <tt>YYINITIAL</tt>.
   *
   * @param reader   the new input stream 
   */
  final public void yyreset(Reader reader) {
    yy_reader = reader;
    yy_atBOL  = true;
    yy_atEOF  = false;
    yy_eof_done = false;
    yy_endRead = yy_startRead = 0;
    yy_currentPos = yy_markedPos = 0;
    yyline = yychar = yycolumn = 0;
    yy_lexical_state = YYINITIAL;
    if (yy_buffer.length > 16384)
      yy_buffer = new char[16384];
  }


  /**
   * Returns the current lexical state.
   */
  final public int yystate() {
    return yy_lexical_state;
  }


  /**
   * Enters a new lexical state
   *
   * @param newState the new lexical state
   */
  final public void yybegin(int newState) {
    yy_lexical_state = newState;
  }


  /**
   * Returns the text matched by the current regular expression.
   */
  final public String yytext() {
    return new String( yy_buffer, yy_startRead, yy_markedPos-yy_startRead );
  }


  /**
   * Returns the character at position <tt>pos</tt> from the 
   * matched text. 
   * 
   * It is equivalent to yytext().charAt(pos), but faster
   *
   * @param pos the position of the character to fetch. 
   *            A value from 0 to yylength()-1.
   *
   * @return the character at position pos
   */
  final public char yycharat(int pos) {
    return yy_buffer[yy_startRead+pos];
  }


  /**
   * Returns the length of the matched text region.
   */
  final public int yylength() {
    return yy_markedPos-yy_startRead;
  }


  /**
   * Reports an error that occured while scanning.
   *
   * @param   errorCode  the code of the errormessage to display
   */
  private void yy_ScanError(int errorCode) {
    String message;
    try {
      message = YY_ERROR_MSG[errorCode];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      message = YY_ERROR_MSG[YY_UNKNOWN_ERROR];
    }

    throw new Error(message);
  } 


  /**
   * Pushes the specified amount of characters back into the input stream.
   *
   * They will be read again by then next call of the scanning method
   *
   * @param number  the number of characters to be read again.
   *                This number must not be greater than yylength()!
   */
  public void yypushback(int number)  {
    if ( number > yylength() )
      yy_ScanError(YY_PUSHBACK_2BIG);

    yy_markedPos -= number;
  }


  /**
   * Closes the input the first time the end of file is reached.
   */
  private void yy_do_eof() throws IOException {
    if (!yy_eof_done) {
      yy_eof_done = true;
      yyclose();
    }
  }


  /**
   * Resumes scanning until the next regular expression is matched,
   * the end of input is encountered or an I/O-Error occurs.
   *
   * @return      the next token
   * @exception   IOException  if any I/O-Error occurs
   */
  public int yylex() throws IOException {
    int yy_input;
    int yy_action;

    // cached fields:
    int yy_currentPos_l;
    int yy_markedPos_l;
    int yy_endRead_l = yy_endRead;
    char [] yy_buffer_l = yy_buffer;
    char [] yycmap_l = yycmap;

    int [] yytrans_l = yytrans;
    int [] yy_rowMap_l = yy_rowMap;
    byte [] yy_attr_l = YY_ATTRIBUTE;

    while (true) {
      yy_markedPos_l = yy_markedPos;

      yy_action = -1;

      yy_currentPos_l = yy_currentPos = 
                       yy_startRead = yy_markedPos_l;

      yy_state = ZZ_LEXSTATE[yy_lexical_state];

      // the start state may itself be accepting
      if ( (yy_attr_l[yy_state] & 1) == 1 ) {
        yy_action = yy_state;
      }


      yy_forAction: {
        while (true) {

          if (yy_currentPos_l < yy_endRead_l)
            yy_input = yy_buffer_l[yy_currentPos_l++];
          else if (yy_atEOF) {
            yy_input = YYEOF;
            break yy_forAction;
          }
          else {
            yy_currentPos = yy_currentPos_l;
            yy_markedPos = yy_markedPos_l;
            boolean eof = yy_refill();
            yy_currentPos_l = yy_currentPos;
            yy_markedPos_l = yy_markedPos;
            yy_buffer_l = yy_buffer;
            yy_endRead_l = yy_endRead;
            if (eof) {
              yy_input = YYEOF;
              break yy_forAction;
            }
            else {
              yy_input = yy_buffer_l[yy_currentPos_l++];
            }
          }
          int yy_next = yytrans_l[ yy_rowMap_l[yy_state] + yycmap_l[yy_input] ];
          if (yy_next == -1) break yy_forAction;
          yy_state = yy_next;

          int yy_attributes = yy_attr_l[yy_state];
          if ( (yy_attributes & 1) == 1 ) {
            yy_action = yy_state; 
            yy_markedPos_l = yy_currentPos_l; 
            if ( (yy_attributes & 8) == 8 ) break yy_forAction;
          }

        }
      }

      // store back cached position
      yy_markedPos = yy_markedPos_l;

      switch (yy_action < 0 ? yy_action : ZZ_ACTION[yy_action]) {
        case 1: 
        case 21: 
        case 17: 
        case 26: 
        case 24: 
        case 28: 
        case 23: 
        case 30: 
        case 27: 
        case 22: 
        case 25: 
        case 29: 
        case 32: 
        case 18: 
        case 19: 
        case 20: 
        case 31: 
          {
          }
          break;
        case 6: 
          { return NG;
          }
        case 9: 
          { return EOS;
          }
        case 10: 
          { return EQ;
          }
        case 11: 
          { return LE;
          }
        case 8: 
          { return RPAREN;
          }
        case 7: 
          { return LPAREN;
          }
        case 12: 
          { return GE;
          }
        case 16: 
          { return AND;
          }
        case 14: 
          { return OR;
          }
        case 3: 
          { yylval = lookupVariable(yytext());
                           return yylval.sval == null ? NUMBER : STRING;
          }
        case 5: 
          { return GT;
          }
        case 13: 
          { return NE;
          }
        case 4: 
          { return LT;
          }
        case 2: 
          { yylval = createNumber(Float.parseFloat(yytext()));
                           return NUMBER;
          }
        case 15: 
          { yylval =  createString(yytext().substring(1,yytext().length()-1));
                           return STRING;
          }
        default: 
          if (yy_input == YYEOF && yy_startRead == yy_currentPos) {
            yy_atEOF = true;
            yy_do_eof();
              {
                return 0;
              }
          } 
          else {
            yy_ScanError(YY_NO_MATCH);
          }
      }
    }
  }


}
