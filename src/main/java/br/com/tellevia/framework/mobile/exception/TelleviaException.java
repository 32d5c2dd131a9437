/*
 * Runtime failure that carries an integer code beside its message, so callers and tests can tell
 * failures apart through getCodigo.
 */
package br.com.tellevia.framework.mobile.exception;

/**
 * Falha do framework, com o codigo que a identifica e a mensagem para o usuario.
 */
public class TelleviaException extends RuntimeException
{

    private final int codigo;

    public TelleviaException(int codigo, String mensagem)
    {
        super(mensagem);
        this.codigo = codigo;
    }

    public int getCodigo()
    {
        return codigo;
    }
}
