/*
 * Robolectric tests that call ParseNFCe_2_SAT.parseNFCe2Sat on a minimal one-item NFC-e built from
 * string constants. Each case swaps pieces in by text replacement and checks fragments of the
 * returned SAT XML. Every test starts from Exemplo's settings plus a non-empty IM. Some tests
 * change a setting partway through, and the later conversions in that test see the change.
 * Failures are checked by exact code and exact exception class.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.exception.TelleviaSatException;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseNFCe_2_SATTest
{

    /**
     * vUnCom has four decimals, so rounding it to three places shows the difference between A and
     * T.
     */
    private static final String PROD = "<prod><cProd>1</cProd><xProd>A</xProd><NCM>0</NCM><CFOP>5102</CFOP><uCom>UN</uCom><qCom>1</qCom><vUnCom>3.4567</vUnCom></prod>";
    private static final String ICMS = "<ICMS><ICMS40><orig>0</orig><CST>40</CST></ICMS40></ICMS>";
    private static final String PIS = "<PIS><PISNT><CST>04</CST></PISNT></PIS>";
    private static final String COFINS = "<COFINS><COFINSNT><CST>04</CST></COFINSNT></COFINS>";
    private static final String TOTAL = "<total><ICMSTot><vNF>3.46</vNF></ICMSTot></total>";
    private static final String PAG = "<pag><detPag><tPag>01</tPag><vPag>3.46</vPag></detPag></pag>";
    /**
     * Each constant occurs once in NFCE, so String.replace swaps exactly that piece.
     */
    private static final String NFCE = "<NFe><infNFe><det nItem=\"1\">" + PROD + "<imposto>" + ICMS + PIS + COFINS
            + "</imposto></det>" + TOTAL + PAG + "</infNFe></NFe>";

    private Context context;

    @Before
    public void configurar()
    {
        context = RuntimeEnvironment.getApplication();
        Exemplo.configurar(context);
        // This overrides Exemplo's empty IM, so the full-layout test expects an IM element.
        Utils.RegAlterarValor("EMIT\\IM", "5544", 2, context);
    }

    private String converter(String nfce)
    {
        return ParseNFCe_2_SAT.parseNFCe2Sat(nfce, context);
    }

    /** Converte trocando no NFCE base o trecho original pelo novo. */
    private String converter(String original, String novo)
    {
        // replace changes every match. Anchors such as "<det " and "<vNF>" occur only once, so the
        // new text is inserted just before them.
        return converter(NFCE.replace(original, novo));
    }

    @Test
    public void converteNFCeNoLayoutSat() throws Exception
    {
        // The sample resource covers the whole layout: identification, emitter, buyer, delivery,
        // two items, totals, two payments and additional information.
        String nfce = Files.readString(Paths.get("src/test/resources/nfce-exemplo.xml"));
        assertEquals("<CFe><infCFe versaoDadosEnt='0.07'>"
                + "<ide><CNPJ>16716114000172</CNPJ><signAC>ASSINATURA-DO-APLICATIVO-COMERCIAL</signAC><numeroCaixa>001</numeroCaixa></ide>"
                + "<emit><CNPJ>11222333000181</CNPJ><IE>111222333444</IE><IM>5544</IM><cRegTribISSQN>3</cRegTribISSQN><indRatISSQN>N</indRatISSQN></emit>"
                + "<dest><CPF>12345678909</CPF><xNome>FULANO DE TAL</xNome></dest>"
                + "<entrega><xLgr>RUA DAS FLORES</xLgr><nro>100</nro><xCpl>AP 12</xCpl><xBairro>CENTRO</xBairro><xMun>SAO PAULO</xMun><UF>SP</UF></entrega>"
                + "<det nItem='001'><prod><cProd>001</cProd><cEAN>7891234567895</cEAN><xProd>ARROZ 5KG</xProd><NCM>10063021</NCM><CFOP>5102</CFOP>"
                + "<uCom>UN</uCom><qCom>2.0000</qCom><vUnCom>12.346</vUnCom><indRegra>A</indRegra><vDesc>0.69</vDesc></prod>"
                + "<imposto><vItem12741>3.20</vItem12741><ICMS><ICMS00><Orig>0</Orig><CST>00</CST><pICMS>18.00</pICMS></ICMS00></ICMS>"
                + "<PIS><PISAliq><CST>01</CST><vBC>24.00</vBC><pPIS>0.0165</pPIS></PISAliq></PIS>"
                + "<COFINS><COFINSAliq><CST>01</CST><vBC>24.00</vBC><pCOFINS>0.0760</pCOFINS></COFINSAliq></COFINS></imposto></det>"
                + "<det nItem='002'><prod><cProd>002</cProd><xProd>REFRIGERANTE 2L</xProd><NCM>22021000</NCM><CFOP>5405</CFOP>"
                + "<uCom>UN</uCom><qCom>1.0000</qCom><vUnCom>8.500</vUnCom><indRegra>A</indRegra>"
                + "<obsFiscoDet xCampoDet='Cod. CEST'><xTextoDet>0300700</xTextoDet></obsFiscoDet></prod>"
                + "<imposto><ICMS><ICMS40><Orig>0</Orig><CST>60</CST></ICMS40></ICMS><PIS><PISNT><CST>04</CST></PISNT></PIS>"
                + "<COFINS><COFINSNT><CST>04</CST></COFINSNT></COFINS></imposto></det>"
                + "<total><vCFeLei12741>3.20</vCFeLei12741></total>"
                + "<pgto><MP><cMP>01</cMP><vMP>20.00</vMP></MP><MP><cMP>03</cMP><vMP>12.50</vMP></MP></pgto>"
                + "<infAdic><infCpl>VOLTE SEMPRE</infCpl></infAdic></infCFe></CFe>", converter(nfce));

        // Once IM is emptied, the emitter block goes straight from IE to cRegTribISSQN.
        Utils.RegAlterarValor("EMIT\\IM", "", 2, context);
        assertTrue(converter(NFCE).contains("<IE>111222333444</IE><cRegTribISSQN>"));
    }

    @Test
    public void registraCompradorEmConfiguracaoCpf()
    {
        converter("<det ", "<dest><CPF>12345678909</CPF><CNPJ>11222333000181</CNPJ></dest><det ");
        assertEquals("12345678909", Utils.pesquisarValor("CONFIGURACAO\\CPF", 2, context));
        assertTrue(converter("<det ", "<dest><CNPJ>11222333000181</CNPJ></dest><det ").contains("<dest><CNPJ>11222333000181</CNPJ></dest>"));
        assertEquals("11222333000181", Utils.pesquisarValor("CONFIGURACAO\\CPF", 2, context));
        assertTrue(converter(NFCE).contains("<dest /><det"));
        assertEquals("NAO INFORMADO", Utils.pesquisarValor("CONFIGURACAO\\CPF", 2, context));
    }

    @Test
    public void salvaEnvioSat() throws Exception
    {
        // Each conversion writes its XML to EnvioSAT.xml in the app files directory.
        File arquivo = new File(context.getFilesDir(), "EnvioSAT.xml");
        String primeiro = converter("<xProd>A</xProd>", "<xProd>PRODUTO COM NOME LONGO</xProd>");
        assertEquals(primeiro, Files.readString(arquivo.toPath()));
        // This result is shorter than the first, so an exact match proves that the file was
        // replaced rather than partly overwritten.
        String segundo = converter(NFCE);
        assertEquals(segundo, Files.readString(arquivo.toPath()));
    }

    private void recusa(String nfce, int codigo, Class<? extends TelleviaException> tipo)
    {
        // assertThrows also accepts subclasses, so the class is compared separately to tell
        // TelleviaSatException apart from its parent.
        TelleviaException exception = assertThrows(TelleviaException.class, () -> converter(nfce));
        assertEquals(codigo, exception.getCodigo());
        assertEquals(tipo, exception.getClass());
    }

    @Test
    public void recusaNFCeInvalida()
    {
        // A missing payment, a missing total or no item at all gives code -120 as the SAT subtype.
        recusa(NFCE.replace(PAG, ""), -120, TelleviaSatException.class);
        recusa(NFCE.replace(TOTAL, ""), -120, TelleviaSatException.class);
        recusa("<NFe>" + TOTAL + PAG + "</NFe>", -120, TelleviaSatException.class);
        // A missing xProd also gives -120 but as the base type, which is why recusa checks both
        // the code and the class.
        recusa(NFCE.replace("<xProd>A</xProd>", ""), -120, TelleviaException.class);
        // A comma used as the decimal separator is refused with -121.
        recusa(NFCE.replace("<qCom>1</qCom>", "<qCom>1,5</qCom>"), -121, TelleviaException.class);
        // Unknown ICMS, PIS or COFINS groups give -130.
        recusa(NFCE.replace(ICMS, "<ICMS><ICMS10><orig>0</orig></ICMS10></ICMS>"), -130, TelleviaException.class);
        recusa(NFCE.replace(PIS, "<PIS><PISXX><CST>04</CST></PISXX></PIS>"), -130, TelleviaException.class);
        recusa(NFCE.replace(COFINS, "<COFINS><COFINSXX><CST>04</CST></COFINSXX></COFINS>"), -130, TelleviaException.class);
        recusa(NFCE.replace("nItem=\"1\"", "nItem=\"501\""), -250, TelleviaSatException.class);
        // A missing PIS and a missing COFINS both give -251, but with different exception classes.
        recusa(NFCE.replace(PIS, ""), -251, TelleviaSatException.class);
        recusa(NFCE.replace(COFINS, ""), -251, TelleviaException.class);
        // RegAlterarValor can only store a value, so the key is removed directly from
        // Configuracao2.
        context.getSharedPreferences("Configuracao2", Context.MODE_PRIVATE).edit().remove("EMIT\\IM").commit();
        recusa(NFCE, -1, TelleviaException.class);
    }

    @Test
    public void gruposIcms()
    {
        // CST 20 and 90 are written into an ICMS00 group that keeps their own CST. orig becomes
        // Orig, and pICMS gets two decimals, so 7 turns into 7.00.
        for (String cst : new String[] {"20", "90"})
            assertTrue(converter(ICMS, "<ICMS><ICMS" + cst + "><orig>1</orig><CST>" + cst + "</CST><pICMS>7</pICMS></ICMS" + cst + "></ICMS>")
                    .contains("<ICMS><ICMS00><Orig>1</Orig><CST>" + cst + "</CST><pICMS>7.00</pICMS></ICMS00></ICMS>"));
        // ICMS40 passes through with the same renaming of orig to Orig.
        assertTrue(converter(NFCE).contains("<ICMS><ICMS40><Orig>0</Orig><CST>40</CST></ICMS40></ICMS>"));
        // ICMSSN groups keep their name and CSOSN; in ICMSSN900, pICMS 2.5 becomes 2.50.
        assertTrue(converter(ICMS, "<ICMS><ICMSSN102><orig>0</orig><CSOSN>102</CSOSN></ICMSSN102></ICMS>")
                .contains("<ICMS><ICMSSN102><Orig>0</Orig><CSOSN>102</CSOSN></ICMSSN102></ICMS>"));
        assertTrue(converter(ICMS, "<ICMS><ICMSSN900><orig>0</orig><CSOSN>900</CSOSN><pICMS>2.5</pICMS></ICMSSN900></ICMS>")
                .contains("<ICMS><ICMSSN900><Orig>0</Orig><CSOSN>900</CSOSN><pICMS>2.50</pICMS></ICMSSN900></ICMS>"));
    }

    @Test
    public void gruposPisCofins()
    {
        // Quantity-based groups get four decimals: qBCProd 2 becomes 2.0000 and vAliqProd 0.5
        // becomes 0.5000.
        assertTrue(converter(NFCE.replace(PIS, "<PIS><PISQtde><CST>03</CST><qBCProd>2</qBCProd><vAliqProd>0.5</vAliqProd></PISQtde></PIS>")
                .replace(COFINS, "<COFINS><COFINSOutr><CST>99</CST><qBCProd>3</qBCProd><vAliqProd>0.25</vAliqProd></COFINSOutr></COFINS>"))
                .contains("<PIS><PISQtde><CST>03</CST><qBCProd>2.0000</qBCProd><vAliqProd>0.5000</vAliqProd></PISQtde></PIS>"
                        + "<COFINS><COFINSOutr><CST>99</CST><qBCProd>3.0000</qBCProd><vAliqProd>0.2500</vAliqProd></COFINSOutr></COFINS></imposto>"));
        // Percentages are divided by 100 and written with four decimals, so pPIS 1.65 becomes
        // 0.0165. vBC gets two decimals, so 10 becomes 10.00.
        assertTrue(converter(NFCE.replace(PIS, "<PIS><PISOutr><CST>99</CST><vBC>10</vBC><pPIS>1.65</pPIS></PISOutr></PIS>")
                .replace(COFINS, "<COFINS><COFINSQtde><CST>03</CST><qBCProd>2</qBCProd><vAliqProd>0.5</vAliqProd></COFINSQtde></COFINS>"))
                .contains("<PIS><PISOutr><CST>99</CST><vBC>10.00</vBC><pPIS>0.0165</pPIS></PISOutr></PIS>"
                        + "<COFINS><COFINSQtde><CST>03</CST><qBCProd>2.0000</qBCProd><vAliqProd>0.5000</vAliqProd></COFINSQtde></COFINS></imposto>"));
        // Each ST group stays right after its PIS or COFINS group, and its percentage is converted
        // as well: 1.65 becomes 0.0165.
        assertTrue(converter(NFCE.replace(PIS, "<PIS><PISSN><CST>49</CST></PISSN></PIS><PISST><vBC>10.00</vBC><pPIS>1.65</pPIS></PISST>")
                .replace(COFINS, "<COFINS><COFINSSN><CST>49</CST></COFINSSN></COFINS><COFINSST><qBCProd>2</qBCProd><vAliqProd>0.5</vAliqProd></COFINSST>"))
                .contains("<PIS><PISSN><CST>49</CST></PISSN></PIS><PISST><vBC>10.00</vBC><pPIS>0.0165</pPIS></PISST>"
                        + "<COFINS><COFINSSN><CST>49</CST></COFINSSN></COFINS><COFINSST><qBCProd>2</qBCProd><vAliqProd>0.5</vAliqProd></COFINSST></imposto>"));
        // This also holds after a non-taxed base group: pCOFINS 7.6 becomes 0.0760.
        assertTrue(converter(NFCE.replace(PIS, PIS + "<PISST><qBCProd>2</qBCProd><vAliqProd>0.5</vAliqProd></PISST>")
                .replace(COFINS, COFINS + "<COFINSST><vBC>10.00</vBC><pCOFINS>7.6</pCOFINS></COFINSST>"))
                .contains("<PISST><qBCProd>2</qBCProd><vAliqProd>0.5</vAliqProd></PISST><COFINS><COFINSNT><CST>04</CST></COFINSNT></COFINS>"
                        + "<COFINSST><vBC>10.00</vBC><pCOFINS>0.0760</pCOFINS></COFINSST></imposto>"));
    }

    @Test
    public void issqn()
    {
        String issqn = "<ISSQN><vDeducao>1.50</vDeducao><vAliq>2.675</vAliq><cMunFG>3550308</cMunFG><indIncentivo>2</indIncentivo></ISSQN>";
        // ISSQN is placed between ICMS and PIS. vDeducao becomes vDeducISSQN and indIncentivo
        // becomes indIncFisc. vAliq 2.675 is written as 002.68: it is rounded half up to two
        // places and padded to three integer digits.
        assertTrue(converter(PIS, issqn + PIS).contains("</ICMS><ISSQN><vDeducISSQN>1.50</vDeducISSQN><vAliq>002.68</vAliq>"
                + "<cMunFG>3550308</cMunFG><indIncFisc>2</indIncFisc></ISSQN><PIS>"));
        // cNatOp is written after cMunFG only once this setting has been stored.
        Utils.RegAlterarValor("IMPOSTO\\ISSQN\\cNatOp", "01", 2, context);
        // Without vDeducao, the deduction is written as 0.00.
        assertTrue(converter(PIS, issqn.replace("<vDeducao>1.50</vDeducao>", "") + PIS)
                .contains("<ISSQN><vDeducISSQN>0.00</vDeducISSQN><vAliq>002.68</vAliq><cMunFG>3550308</cMunFG><cNatOp>01</cNatOp><indIncFisc>"));
    }

    @Test
    public void total()
    {
        // With no discount or surcharge, DescAcrEntr is left out and vCFeLei12741 is 0.00.
        assertTrue(converter(NFCE).contains("<total><vCFeLei12741>0.00</vCFeLei12741></total>"));
        // A total-level discount of 0.009 together with a surcharge of 0.01 produces only
        // vAcresSubtot 0.01.
        assertTrue(converter("<vNF>", "<vDesc>0.009</vDesc><vOutro>0.01</vOutro><vNF>")
                .contains("<total><DescAcrEntr><vAcresSubtot>0.01</vAcresSubtot></DescAcrEntr><vCFeLei12741>"));
        // Item-level amounts are not repeated at subtotal level. The total's 0.60 discount minus
        // the item's 0.50 leaves vDescSubtot 0.10, and the two 0.01 surcharges cancel out.
        assertTrue(converter(NFCE.replace("</vUnCom>", "</vUnCom><vDesc>0.50</vDesc><vOutro>0.01</vOutro>")
                .replace("<vNF>", "<vDesc>0.60</vDesc><vOutro>0.01</vOutro><vNF>"))
                .contains("<total><DescAcrEntr><vDescSubtot>0.10</vDescSubtot></DescAcrEntr><vCFeLei12741>"));
    }

    @Test
    public void vUnComPorIndRegra()
    {
        // With A, vUnCom 3.4567 rounds half up to 3.457, and indRegra is echoed in the output.
        assertTrue(converter(NFCE).contains("<vUnCom>3.457</vUnCom><indRegra>A</indRegra>"));
        // Switching to T within the same test makes the next conversion truncate to 3.456.
        Utils.RegAlterarValor("PROD\\indRegra", "T", 2, context);
        assertTrue(converter(NFCE).contains("<vUnCom>3.456</vUnCom><indRegra>T</indRegra>"));
    }
}
