/*
 * Keeps its parent's code and message; the tests compare exact classes, so which type is thrown
 * can be observed.
 */
package br.com.tellevia.framework.mobile.exception;

/**
 * Falha de uma regra do lado SAT; quem captura TelleviaException tambem a recebe.
 */
public class TelleviaSatException extends TelleviaException
{

    public TelleviaSatException(int codigo, String mensagem)
    {
        super(codigo, mensagem);
    }
}
