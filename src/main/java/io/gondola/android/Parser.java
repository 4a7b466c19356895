package io.gondola.android;

import java.io.IOException;
import java.io.Reader;

/**
 * Recursive-descent parser over the tokens of Yylex. From the lowest precedence up:
 * OR, then AND, then the comparisons EQ NE LT LE GT GE, each left to right; a unary expression is
 * NG before a unary expression, a NUMBER, a STRING or an expression in parentheses.
 */
class Parser extends Yylex {

  private static final int[][] LEVELS = { {OR}, {AND}, {EQ, NE, LT, LE, GT, GE} };

  /** the token that has been read but not consumed yet */
  private int token;

  Parser(Reader in) {
    super(in);
  }

  /**
   * Parses one expression followed by EOS. Returns 0 with result set, or 1 on a syntax error
   * with result left null.
   */
  int yyparse() throws IOException {
    token = yylex();
    ParserVal value = binary(0);
    if (value == null || token != EOS) {
      return 1;
    }
    result = value;
    return 0;
  }

  private ParserVal binary(int level) throws IOException {
    if (level == LEVELS.length) {
      return unary();
    }
    ParserVal left = binary(level + 1);
    while (left != null && isOneOf(token, LEVELS[level])) {
      int op = token;
      token = yylex();
      ParserVal right = binary(level + 1);
      left = right == null ? null : compareValues(op, left, right);
    }
    return left;
  }

  private ParserVal unary() throws IOException {
    int current = token;
    ParserVal value = yylval;
    token = yylex();
    if (current == NUMBER || current == STRING) {
      return value;
    }
    if (current == NG) {
      value = unary();
      return value == null ? null : negateValue(value);
    }
    if (current == LPAREN) {
      value = binary(0);
      if (value == null || token != RPAREN) {
        return null;
      }
      token = yylex();
      return value;
    }
    return null;
  }

  private static boolean isOneOf(int token, int[] tokens) {
    for (int candidate : tokens) {
      if (token == candidate) {
        return true;
      }
    }
    return false;
  }
}
