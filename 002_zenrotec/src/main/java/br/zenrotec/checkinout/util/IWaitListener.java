/*
 * Callback that receives a value of type T through doPosWait.
 */
package br.zenrotec.checkinout.util;

public interface IWaitListener<T> {

    void doPosWait(T param);
    
}
