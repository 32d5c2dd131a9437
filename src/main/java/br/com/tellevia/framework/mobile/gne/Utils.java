/*
 * Static helpers over an Android Context: string settings kept in one private SharedPreferences
 * file per tipo, private app files written whole, and decimal rounding. arredondarTruncar reads
 * its mode through pesquisarValor, so PROD\indRegra has to be stored with RegAlterarValor under
 * tipo 2 before it changes the rounding.
 */
package br.com.tellevia.framework.mobile.gne;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.tellevia.framework.mobile.exception.TelleviaException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/**
 * Configuracao guardada no aparelho (SharedPreferences, um arquivo para cada tipo), arquivos
 * privados do aplicativo e arredondamento pela regra PROD\indRegra.
 */
public class Utils
{

    private static SharedPreferences configuracao(int tipo, Context context)
    {
        // For example, tipo 2 maps to the file Configuracao2, the same name the tests open
        // directly.
        return context.getSharedPreferences("Configuracao" + tipo, Context.MODE_PRIVATE);
    }

    /** Valor guardado para a chave, ou null quando nenhum foi guardado. */
    public static String pesquisarValor(String chave, int tipo, Context context)
    {
        return configuracao(tipo, context).getString(chave, null);
    }

    public static void RegAlterarValor(String chave, String valor, int tipo, Context context)
    {
        // commit writes synchronously, so a read made right after this call sees the new value.
        configuracao(tipo, context).edit().putString(chave, valor).commit();
    }

    public static void gerarArquivo(String conteudo, String nome, Context context)
    {
        // MODE_PRIVATE replaces any existing file instead of appending to it.
        try (FileOutputStream arquivo = context.openFileOutput(nome, Context.MODE_PRIVATE))
        {
            arquivo.write(conteudo.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException exception)
        {
            // Any I/O failure surfaces as code -1, and its message may be null.
            throw new TelleviaException(-1, exception.getMessage());
        }
    }

    public static void apagarArquivo(String nome, Context context)
    {
        context.deleteFile(nome);
    }

    /** Trunca quando PROD\indRegra e "T"; senao arredonda meio para cima ("A"). */
    public static double arredondarTruncar(double valor, int casas, Context context)
    {
        // Any other value, including an absent key, selects HALF_UP.
        RoundingMode regra = "T".equals(pesquisarValor("PROD\\indRegra", 2, context)) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        // Going through Double.toString keeps the short decimal form. For example, 2.675 to two
        // places gives 2.68, where new BigDecimal(2.675) would give 2.67.
        return new BigDecimal(Double.toString(valor)).setScale(casas, regra).doubleValue();
    }
}
