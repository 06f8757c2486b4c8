/*
 * Last-in-first-out store of page key/value pairs. push adds an entry, peekKey reads the top key
 * without removing it, and popValue removes the top entry and returns its value. Both reads return
 * null on an empty stack instead of throwing.
 */
package com.solvetra.jsview.core;

import java.util.Stack;

public class PageHistory {

    // data
    private Stack<PageEntry> stack;

    // consts
    public PageHistory(){

        stack = new Stack<PageEntry>();
    }

    // operations
    public String peekKey(){

        if (stack.size() == 0){

            return null;

        }else{

            return stack.peek().key;
        }
    }

    public void push( String key, String value ){

        stack.push( new PageEntry( key, value ) );
    }

    public String popValue(){
        if(stack.size() == 0){

            return null;

        }else{

            return stack.pop().value;
        }
    }


    // internal
    private static class PageEntry{

        public String key;
        public String value;

        PageEntry( String _key, String _value){
            key = _key;
            value = _value;
        }
    }
}
