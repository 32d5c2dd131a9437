/*
 * Runnable example that stores the emitter and cash-register settings under tipo 2. It reads an
 * NFC-e from the nfce system property, or from the bundled sample when the property is not set,
 * and prints the SAT XML that the converter returns. configurar has to run before the conversion
 * because the converter reads these settings from that same store. The test class also reuses
 * configurar as its starting point.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Exemplo de uso, com o Robolectric no papel do Android:
 * mvn -q test -Dtest=Exemplo [-Dnfce=ARQUIVO]. Sem -Dnfce converte src/test/resources/nfce-exemplo.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class Exemplo
{

    /** Configuracao do emitente e do caixa, guardada antes da conversao. */
    static void configurar(Context context)
    {
        Utils.RegAlterarValor("IDENTIFICACAO_CFE\\CNPJ", "16716114000172", 2, context);
        Utils.RegAlterarValor("IDENTIFICACAO_CFE\\signAC", "ASSINATURA-DO-APLICATIVO-COMERCIAL", 2, context);
        Utils.RegAlterarValor("IDENTIFICACAO_CFE\\numeroCaixa", "001", 2, context);
        Utils.RegAlterarValor("EMIT\\CNPJ", "11222333000181", 2, context);
        Utils.RegAlterarValor("EMIT\\IE", "111222333444", 2, context);
        // IM is stored but left empty. The tests show that an empty IM is left out of the output,
        // while a removed key makes the conversion fail with code -1.
        Utils.RegAlterarValor("EMIT\\IM", "", 2, context);
        Utils.RegAlterarValor("EMIT\\cRegTribISSQN", "3", 2, context);
        Utils.RegAlterarValor("EMIT\\indRatISSQN", "N", 2, context);
        Utils.RegAlterarValor("PROD\\indRegra", "A", 2, context);
    }

    @Test
    public void converter() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        configurar(context);
        // Files.readString fails the test with an exception when the path cannot be read.
        String nfce = Files.readString(Paths.get(System.getProperty("nfce", "src/test/resources/nfce-exemplo.xml")));
        try
        {
            System.out.println(ParseNFCe_2_SAT.parseNFCe2Sat(nfce, context));
        }
        catch (TelleviaException exception)
        {
            // Only TelleviaException is caught and printed with its code; any other exception
            // fails the test.
            System.out.println("TelleviaException " + exception.getCodigo() + ": " + exception.getMessage());
        }
    }
}
