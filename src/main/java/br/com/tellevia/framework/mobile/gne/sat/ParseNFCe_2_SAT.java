/*
 * Converts an NFCe XML string into the CFe input XML for a SAT, mostly by substring search rather
 * than by parsing. parseNFCe2Sat appends five parts to one StringBuffer, in this order: the
 * recipient and delivery, each det item (rebuilt from its prod and imposto blocks), the totals,
 * the payments and the additional information. adicionaTags then parses that fragment with JDOM,
 * wraps it in CFe/infCFe and puts ide and emit, filled from configuration lookups, in front of it.
 * The result is flattened to one line with single quotes and also written to EnvioSAT.xml. Most
 * missing or unknown input surfaces as TelleviaException or TelleviaSatException with negative
 * codes.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.exception.TelleviaSatException;
import br.com.tellevia.framework.mobile.gne.Utils;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

import org.jdom2.input.SAXBuilder;

import org.jdom2.output.XMLOutputter;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds no fields and every method is static. Each conversion keeps its intermediate text in local
 * buffers that are passed down the call chain, so nothing carries over from one call to the next
 * inside this class.
 */
public class ParseNFCe_2_SAT
{

    public ParseNFCe_2_SAT()
    {
    }

    /**
     * Wraps the converted fragment s in a CFe root so JDOM can parse it. It then restructures the
     * tree to CFe/infCFe, with ide and emit first and the original elements after them. Returns
     * the serialized document with its XML declaration still present. Any failure, from parsing or
     * from a configuration lookup, is rethrown as TelleviaException -1 that keeps only the
     * original message.
     */
    private static String adicionaTags(String s, Context context)
    {
        String s1;
        SAXBuilder saxbuilder;
        Document _xml;
        Element _CFe;
        Element _infCFe;
        Element _ide;
        Element _CNPJide;
        Element _signACide;
        Element _numeroCaixa;
        Element _emit;
        Element _CNPJemit;
        Element _IE;
        Element _IM;
        Element _cRegTribISSQN;
        Element _indRatISSQN;
        String s2;
        ArrayList arraylist;
        Attribute xmlattr;
        XMLOutputter xmloutputter;
        try
        {
            saxbuilder = new SAXBuilder();
            // Without this temporary root the fragment would have several top-level elements
            // (dest, det, total, pgto and so on), and SAXBuilder would reject it as not
            // well-formed.
            s1 = "<CFe>" + s + "</CFe>";
            _xml = saxbuilder.build(new StringReader(s1));
            _CFe = _xml.getRootElement();
            _infCFe = new Element("infCFe");
            // infCFe is placed first among CFe's children. The collecting loop skips it by name
            // so it is not moved into itself.
            _CFe.addContent(0, _infCFe);
            Utils.pesquisarValor("CONFIGURACAO\\VersaoDadosEnt", 2, context);
            xmlattr = null;
            // infCFe was created just above, so versaoDadosEnt ends up holding 0.07 whichever
            // branch runs.
            if (_infCFe.hasAttributes())
            {
                xmlattr = _infCFe.getAttribute("versaoDadosEnt", Namespace.NO_NAMESPACE);
            }
            if (xmlattr == null)
            {
                xmlattr = new Attribute("versaoDadosEnt", "0.07", Namespace.NO_NAMESPACE);
                _infCFe.setAttribute(xmlattr);
            } else
            {
                xmlattr.setValue("0.07");
            }
            // ide and emit are built empty here and attached in a fixed order. They receive their
            // text only after the original children have been moved under infCFe.
            _ide = new Element("ide");
            _CNPJide = new Element("CNPJ");
            _signACide = new Element("signAC");
            _numeroCaixa = new Element("numeroCaixa");
            _emit = new Element("emit");
            _CNPJemit = new Element("CNPJ");
            _IE = new Element("IE");
            _IM = new Element("IM");
            _cRegTribISSQN = new Element("cRegTribISSQN");
            _indRatISSQN = new Element("indRatISSQN");
            // The IM value is read before the tree is assembled because whether it is empty
            // decides if IM is attached at all. s2 is reused later to hold the serialized result.
            s2 = Utils.pesquisarValor("EMIT\\IM", 2, context);
            // Children appended to infCFe here come before everything the loops below move in, so
            // the final order is ide, emit, then the converted NFCe content.
            _infCFe.addContent(_ide);
            _ide.addContent(_CNPJide);
            _ide.addContent(_signACide);
            _ide.addContent(_numeroCaixa);
            _infCFe.addContent(_emit);
            _emit.addContent(_CNPJemit);
            _emit.addContent(_IE);
            // IM is attached only when EMIT\IM is non-empty. Otherwise the value set on it later
            // stays in a node outside the tree. A null from the lookup ends up as TelleviaException
            // -1 through the catch below.
            if (!s2.equals(""))
                _emit.addContent(_IM);
            _emit.addContent(_cRegTribISSQN);
            _emit.addContent(_indRatISSQN);
            // Elements are collected first and moved afterwards because JDOM's getChildren returns
            // a live list, and detaching elements while iterating over it would disturb the
            // iterator.
            arraylist = new ArrayList();
            // Move os elementos originais da raiz para dentro de infCFe
            for (Iterator iterator = _CFe.getChildren().iterator(); iterator.hasNext();)
            {
                Element _fragmento = (Element)iterator.next();
                if (!_fragmento.getName().equals("infCFe"))
                    arraylist.add(_fragmento);
            }

            for (Iterator iterator = arraylist.iterator(); iterator.hasNext();)
            {
                Element _fragmento = (Element)iterator.next();
                // Each element is detached from CFe before it is added, because JDOM refuses
                // content that still has a parent. The list keeps document order, for example
                // dest, entrega, det..., total, pgto, infAdic.
                _CFe.removeContent(_fragmento);
                _infCFe.addContent(_fragmento);
            }

            // The text is set after the nodes are attached, which works because they are
            // referenced directly. The configuration values are written verbatim, with no
            // formatting or validation.
            _CNPJide.setText(Utils.pesquisarValor("IDENTIFICACAO_CFE\\CNPJ", 2, context));
            _signACide.setText(Utils.pesquisarValor("IDENTIFICACAO_CFE\\signAC", 2, context));
            _numeroCaixa.setText(Utils.pesquisarValor("IDENTIFICACAO_CFE\\numeroCaixa", 2, context));
            _CNPJemit.setText(Utils.pesquisarValor("EMIT\\CNPJ", 2, context));
            _IE.setText(Utils.pesquisarValor("EMIT\\IE", 2, context));
            _IM.setText(s2);
            _cRegTribISSQN.setText(Utils.pesquisarValor("EMIT\\cRegTribISSQN", 2, context));
            _indRatISSQN.setText(Utils.pesquisarValor("EMIT\\indRatISSQN", 2, context));
            // A default XMLOutputter writes the XML declaration followed by a line break, and puts
            // double quotes around attribute values. parseNFCe2Sat removes all of these
            // afterwards.
            xmloutputter = new XMLOutputter();
            s2 = xmloutputter.outputString(_xml);
        }
        catch (Exception exception)
        {
            // A TelleviaException thrown by a lookup is also caught here, so its own code is
            // replaced by -1 while its message is kept.
            throw new TelleviaException(-1, exception.getMessage());
        }
        return s2;
    }

    /**
     * Appends the SAT dest element and, when the NFCe gives a recipient address, an entrega
     * element right after it. The recipient's CPF or CNPJ is also stored under the configuration
     * key CONFIGURACAO\CPF. When dest is missing, NAO INFORMADO is stored there instead, so this
     * call writes configuration even when its output is an empty dest.
     */
    private static void fazCabecalho(String s, StringBuffer stringbuffer, Context context)
    {
        // Only the exact tags <dest> and </dest> are searched. A dest opening tag that carries
        // attributes is not found and is handled as if dest were absent.
        int i = s.indexOf("<dest>");
        int j = s.indexOf("</dest>");
        if (i == -1 || j == -1)
        {
            stringbuffer.append("<dest></dest>");
            Utils.RegAlterarValor("CONFIGURACAO\\CPF", "NAO INFORMADO", 2, context);
        } else
        {
            // 6 is the length of <dest>, so s1 holds only the inner markup. For example,
            // <dest><CPF>123</CPF></dest> gives <CPF>123</CPF>.
            String s1 = s.substring(i + 6, j);
            String s2 = null;
            stringbuffer.append("<dest>");
            // CPF takes priority over CNPJ. Only one of the two is emitted, and whichever one is
            // emitted is stored under the same CPF key. When neither is present, nothing is
            // emitted and the stored value stays as it was.
            s2 = getValorFromXML(s1, "CPF");
            if (s2 != null)
            {
                stringbuffer.append("<CPF>");
                stringbuffer.append(s2);
                stringbuffer.append("</CPF>");
                Utils.RegAlterarValor("CONFIGURACAO\\CPF", s2, 2, context);
            } else
            {
                s2 = getValorFromXML(s1, "CNPJ");
                if (s2 != null)
                {
                    stringbuffer.append("<CNPJ>");
                    stringbuffer.append(s2);
                    stringbuffer.append("</CNPJ>");
                    Utils.RegAlterarValor("CONFIGURACAO\\CPF", s2, 2, context);
                }
            }
            // xNome is optional and copied unchanged. dest is closed before the address is read,
            // because the address goes into the separate entrega element that follows it.
            s2 = getValorFromXML(s1, "xNome");
            if (s2 != null)
            {
                stringbuffer.append("<xNome>");
                stringbuffer.append(s2);
                stringbuffer.append("</xNome>");
            }
            stringbuffer.append("</dest>");
            // enderDest is optional. Once it is present, xLgr, nro, xBairro, xMun and UF are
            // mandatory, and a missing one throws TelleviaException -120 from getValorFromXML.
            // Only xCpl may be left out.
            s2 = getValorFromXML(s1, "enderDest");
            if (s2 != null)
            {
                stringbuffer.append("<entrega>");
                stringbuffer.append("<xLgr>");
                stringbuffer.append(getValorFromXML(s2, "xLgr", true));
                stringbuffer.append("</xLgr>");
                stringbuffer.append("<nro>");
                stringbuffer.append(getValorFromXML(s2, "nro", true));
                stringbuffer.append("</nro>");
                String s3 = getValorFromXML(s2, "xCpl");
                if (s3 != null)
                {
                    stringbuffer.append("<xCpl>");
                    stringbuffer.append(s3);
                    stringbuffer.append("</xCpl>");
                }
                stringbuffer.append("<xBairro>");
                stringbuffer.append(getValorFromXML(s2, "xBairro", true));
                stringbuffer.append("</xBairro>");
                stringbuffer.append("<xMun>");
                stringbuffer.append(getValorFromXML(s2, "xMun", true));
                stringbuffer.append("</xMun>");
                s3 = getValorFromXML(s2, "UF", true);
                stringbuffer.append("<UF>");
                stringbuffer.append(s3);
                stringbuffer.append("</UF>");
                stringbuffer.append("</entrega>");
            }
        }
    }

    /**
     * Copies only infAdic/infCpl from the NFCe and drops any other infAdic content. No infAdic is
     * emitted when infCpl is missing.
     */
    private static void fazEncerramento(String s, StringBuffer stringbuffer)
    {
        int i = s.indexOf("<infAdic>");
        // 10 is the length of </infAdic>, so s1 runs from the opening tag through the end of the
        // closing tag, and the path infAdic/infCpl can be resolved inside it.
        int j = s.indexOf("</infAdic>") + 10;
        if (i != -1 && j != -1)
        {
            String s1 = s.substring(i, j);
            String s2 = getValorFromXML(s1, "infAdic/infCpl");
            if (s2 != null)
            {
                stringbuffer.append("<infAdic>").append("<infCpl>");
                stringbuffer.append(s2);
                stringbuffer.append("</infCpl>");
                stringbuffer.append("</infAdic>");
            }
        }
    }

    /**
     * Turns each NFCe detPag into a SAT MP entry inside a single pgto element, with tPag written
     * as cMP and vPag as vMP. A missing pag throws TelleviaSatException -120.
     */
    private static void fazPagamento(String s, StringBuffer stringbuffer)
    {
        // Unlike the exact-tag lookups elsewhere, this search matches any opening tag whose name
        // starts with pag, including one with attributes.
        int i = s.indexOf("<pag");
        if (i == -1)
            throw new TelleviaSatException(-120, "Tag 'pag' obrigatoria nao informada!");
        // After this cut, positions are counted from the pag tag, and nothing before it can match
        // a detPag.
        s = s.substring(i);
        stringbuffer.append("<pgto>");
        // The first pass starts at index 0, the pag tag itself, so its window holds the pag
        // opening tag plus the first detPag. Later passes start at the next <detPag>. With two
        // detPag blocks, two MP entries are written, and the third search returns -1 and ends the
        // loop.
        for (i = 0; i != -1; i = s.indexOf("<detPag>"))
        {
            // 9 is the length of </detPag>, and s is cut at j at the end of each pass. A pag with
            // no detPag still runs this body once; the short window then fails the mandatory
            // lookup with TelleviaException -120.
            int j = s.indexOf("</detPag>") + 9;
            String s1 = s.substring(i, j);
            stringbuffer.append("<MP>");
            stringbuffer.append("<cMP>");
            // tPag and vPag are mandatory in every detPag and are copied without formatting.
            stringbuffer.append(getValorFromXML(s1, "detPag/tPag", true));
            stringbuffer.append("</cMP>");
            stringbuffer.append("<vMP>");
            String s2 = getValorFromXML(s1, "detPag/vPag", true);
            stringbuffer.append(s2).append("</vMP>");
            stringbuffer.append("</MP>");
            s = s.substring(j);
        }

        stringbuffer.append("</pgto>");
    }

    /**
     * Builds the SAT total from ICMSTot. Order-level discount and surcharge that are not already
     * carried by the items go into DescAcrEntr, and vTotTrib goes into vCFeLei12741. No other
     * ICMSTot value is copied. A missing total throws TelleviaSatException -120.
     */
    private static void fazTotal(String s, StringBuffer stringbuffer)
    {
        int i = s.indexOf("<total>");
        int j = s.indexOf("</total>");
        if (i == -1 || j == -1)
        {
            throw new TelleviaSatException(-120, "Tag 'total' obrigatoria nao informada!");
        } else
        {
            // 7 is the length of <total>, so s1 is the inner markup between the first <total> and
            // the first </total>.
            String s1 = s.substring(i + 7, j);
            String s2 = null;
            stringbuffer.append("<total>");
            // ICMSTot is mandatory; vDesc, vOutro and vTotTrib are optional within it. A
            // non-numeric vDesc or vOutro, in ICMSTot or in an item, throws NumberFormatException
            // out of this method.
            s2 = getValorFromXML(s1, "ICMSTot", true);
            String s3 = getValorFromXML(s2, "vDesc", false);
            double d = 0.0D;
            String s4 = "";
            if (s3 == null)
                d = 0.0D;
            else
            {
                // The items already carry their own vDesc and vOutro, so only what is left over
                // goes to the subtotal.
                s3 = new BigDecimal(s3).subtract(somaItens(s, "vDesc")).toPlainString();
                // The difference keeps BigDecimal's exact text, so 5.00 minus 1.50 gives 3.50. The
                // double copy is used only for the threshold test, and a negative remainder, where
                // the items carry more than ICMSTot, is dropped by that test.
                d = Double.parseDouble(s3);
            }
            // Discounts and surcharges below one cent are treated as absent. The remainder keeps
            // the given decimals: vDesc "5.00" with no item discount gives
            // <vDescSubtot>5.00</vDescSubtot>, and "0.00" gives nothing.
            if (d >= 0.01D)
            {
                s4 = (new StringBuilder()).append("<vDescSubtot>").append(s3).append("</vDescSubtot>").toString();
            }
            // vOutro follows the same rule as vDesc. With ICMSTot vOutro 3.50 and item vOutro
            // values 1.00 and 0.50, the remainder 2.00 becomes <vAcresSubtot>2.00</vAcresSubtot>,
            // placed after any vDescSubtot.
            s3 = getValorFromXML(s2, "vOutro", false);
            d = 0.0D;
            if (s3 == null)
                d = 0.0D;
            else
            {
                s3 = new BigDecimal(s3).subtract(somaItens(s, "vOutro")).toPlainString();
                d = Double.parseDouble(s3);
            }
            if (d >= 0.01D)
                s4 = (new StringBuilder()).append(s4).append("<vAcresSubtot>").append(s3).append("</vAcresSubtot>").toString();
            // DescAcrEntr is written only when at least one remainder reached one cent. Both can
            // appear together, with the discount first.
            if (!s4.equals(""))
            {
                stringbuffer.append("<DescAcrEntr>");
                stringbuffer.append(s4);
                stringbuffer.append("</DescAcrEntr>");
            }
            // vTotTrib is optional in ICMSTot and copied as it stands. When it is absent, the SAT
            // field gets 0.00.
            s4 = getValorFromXML(s2, "vTotTrib", false);
            stringbuffer.append("<vCFeLei12741>");
            if (s4 == null)
                stringbuffer.append("0.00");
            else
                stringbuffer.append(s4);
            stringbuffer.append("</vCFeLei12741>");
            stringbuffer.append("</total>");
        }
    }

    /**
     * Sums the prod tag s1 over every item of the NFCe s; items without it count as zero.
     */
    private static BigDecimal somaItens(String s, String s1)
    {
        BigDecimal soma = BigDecimal.ZERO;
        // Each pass looks at the text from the current <prod> onward, so the lookup resolves
        // inside that item's prod block. Stepping past the 6 characters of <prod> moves to the
        // next item. For example, items with vDesc 1.00, none and 0.50 sum to 1.50.
        for (int i = s.indexOf("<prod>"); i != -1; i = s.indexOf("<prod>", i + 6))
        {
            String s2 = getValorFromXML(s.substring(i), "prod/" + s1, false);
            if (s2 != null)
                soma = soma.add(new BigDecimal(s2));
        }
        return soma;
    }

    /**
     * Optional lookup with the same narrowing as the three-argument form, returning null instead
     * of throwing for any absent tag.
     */
    private static String getValorFromXML(String s, String s1)
    {
        return getValorFromXML(s, s1, false);
    }

    /**
     * Narrows the source to the text between the first opening and first closing tag of each path
     * segment in turn. "<a><b>7</b></a>" with "a/b" gives "<b>7</b>" and then "7". With flag set,
     * an absent tag throws TelleviaException -120; without it, null is returned.
     */
    private static String getValorFromXML(String s, String s1, boolean flag)
    {
        // An empty or null source returns null before the flag is checked. This means even a
        // mandatory lookup inside a missing parent section gives null rather than an exception.
        if (s == null || s.length() == 0)
            return null;
        if (s1 == null || s1.length() == 0)
        {
            if (flag)
                throw new TelleviaException(-120, "Tag obrigatoria nao informada!");
            else
                return null;
        }
        // The length of the path, slashes included, is compared with the length of the source. A
        // longer path is handled as an absent tag.
        if (s1.length() > s.length())
        {
            if (flag)
                throw new TelleviaException(-120, "Tag obrigatoria nao informada!");
            else
                return null;
        }
        // split drops trailing empty segments, and the loop stops at the first blank segment. So
        // prod/ resolves like prod, and a//b resolves only a.
        String as[] = s1.split("/");
        for (int i = 0; i < as.length && !as[i].trim().equals(""); i++)
        {
            // Opening tags are matched only in their exact attribute-free form <name>. A tag with
            // attributes counts as absent.
            int j = s.indexOf((new StringBuilder()).append("<").append(as[i]).append(">").toString());
            if (j == -1)
            {
                if (flag)
                    throw new TelleviaException(-120, (new StringBuilder("Tag '")).append(as[i]).append("' obrigatoria nao informada!").toString());
                else
                    return null;
            }
            // k is the first character after the opening tag. For example, <b> found at 0 gives k
            // = 3.
            int k = j + (as[i].length() + 2);
            // The closing tag is searched from the start of the current text, and the first one
            // found is used.
            j = s.indexOf((new StringBuilder()).append("</").append(as[i]).append(">").toString());
            if (j == -1)
            {
                if (flag)
                    throw new TelleviaException(-120, (new StringBuilder("Tag '")).append(as[i]).append("' obrigatoria nao informada!").toString());
                else
                    return null;
            } else
            {
                // The narrowed text replaces s, so the next path segment is searched only inside
                // this element's content.
                s = s.substring(k, j);
            }
        }

        // Once every segment has been found, the inner text or markup of the last one is returned
        // without trimming.
        return s;
    }

    /**
     * Splits the NFCe into det blocks, each running from <det nItem to the end of its </det>, and
     * appends the SAT form of each block in input order. If there is no det at all,
     * TelleviaSatException -120 is thrown.
     */
    private static void fazItens(String s, StringBuffer stringbuffer, Context context)
    {
        int i = s.indexOf("<det nItem");
        if (i == -1)
            throw new TelleviaSatException(-120, "Tag 'det Item' obrigatoria nao informada !");
        s = s.substring(i);
        // j is an absolute position in s, while i is relative to the text after j; adding them
        // gives where the next det starts.
        int j = 0;
        for (i = 0; i != -1; i = s.substring(j).indexOf("<det nItem"))
        {
            j += i;
            // A det without </det> ends the scan, and nothing from that det onward is converted.
            int k = s.substring(j).indexOf("</det>");
            if (k == -1)
                break;
            // 6 is the length of </det>. A det starting at 0 whose </det> is found at 240 gives
            // the window 0 to 246, and the next search begins at 246.
            k = k + j + 6;
            String s1 = s.substring(j, k);
            // retornaDetItemSat rebuilds the block from prod and imposto only, so any other child
            // of det does not reach the output.
            stringbuffer.append(retornaDetItemSat(s1, context));
            j = k;
        }

    }

    /**
     * Public entry point. The builders must run in this order because they all append to the same
     * buffer, so the output order is dest, entrega, det, total, pgto, infAdic. Returns the
     * finished CFe as a single line and writes the same text to EnvioSAT.xml.
     */
    public static String parseNFCe2Sat(String s, Context context)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String s1;
        fazCabecalho(s, stringbuffer, context);
        fazItens(s, stringbuffer, context);
        fazTotal(s, stringbuffer);
        fazPagamento(s, stringbuffer);
        fazEncerramento(s, stringbuffer);

        s1 = adicionaTags(stringbuffer.toString(), context);
        // The declaration text must match XMLOutputter's output exactly to be removed. Removing
        // newlines and carriage returns then joins the document into one line. Turning every
        // double quote into a single quote also affects any double quote inside copied text
        // values.
        s1 = s1.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
        s1 = s1.replace("\n", "");
        s1 = s1.replace("\r", "");
        s1 = s1.replace("\"", "'");
        // The existing file is deleted before writing, so EnvioSAT.xml is rewritten from scratch
        // on each conversion.
        Utils.apagarArquivo("EnvioSAT.xml", context);
        Utils.gerarArquivo(s1, "EnvioSAT.xml", context);
        
        return s1;
    }

    /**
     * Rebuilds one det item with a normalized nItem. Numbers above 500 stop the conversion with
     * TelleviaSatException -250.
     */
    private static String retornaDetItemSat(String s, Context context)
    {
        int i;
        String s1;
        // s1 is the text inside the first tag of the block, which is the det opening tag itself,
        // for example det nItem="12".
        s1 = s.substring(s.indexOf("<") + 1, s.indexOf(">"));
        // The pattern strips the det nItem name, equals signs, quotes and spaces, leaving only the
        // number, so det nItem="12" becomes 12. Anything else that remains makes parseInt throw
        // NumberFormatException.
        i = Integer.parseInt(s1.replaceAll("(det[ ]*nItem)|=[']*|'|=[\"]*|\\\"|[ ]*", ""));
        if (i > 500)
            throw new TelleviaSatException(-250, "O Xml nao pode ter mais de 500 itens!");
        // %03d pads the number to three digits: 12 becomes <det nItem='012'> and 7 becomes '007'.
        // Single quotes are written here directly.
        s1 = (new StringBuilder()).append(String.format("<det nItem='%03d'>", new Object[] {
            Integer.valueOf(i)
        })).toString();
        // prod and imposto are each cut from their first opening tag through the end of their
        // first closing tag (7 and 10 characters) and converted separately. prod always comes
        // before imposto in the output.
        i = s.indexOf("<prod>");
        s1 = new StringBuilder(s1).append(retornaTagProdSat(s.substring(i, s.indexOf("</prod>") + 7), context)).toString();
        i = s.indexOf("<imposto>");
        s1 = new StringBuilder(s1).append(retornaTagImpostoSat(s.substring(i, s.indexOf("</imposto>") + 10), context)).toString();
        s1 = s1 + "</det>";
        return s1;
    }

    /**
     * Rebuilds one item's imposto block in the fixed order vItem12741, ICMS, ISSQN, PIS, PISST,
     * COFINS, COFINSST. Each tax group is recognised by the name of the first tag inside it.
     * Percentages are turned into fractions and numbers are reformatted with a dot as the decimal
     * separator. PIS and COFINS are mandatory; the other groups appear only when present.
     */
    private static String retornaTagImpostoSat(String s, Context context)
    {
        StringBuffer stringbuffer = new StringBuffer("<imposto>");
        //* Imposto Geral */
        String s1 = getValorFromXML(s, "imposto/vTotTrib");
        // vTotTrib is optional and copied unformatted as vItem12741.
        if (s1 != null)
        {
            stringbuffer.append("<vItem12741>");
            stringbuffer.append(s1);
            stringbuffer.append("</vItem12741>");
        }
        //* Imposto ICMS */
        s1 = getValorFromXML(s, "imposto/ICMS");
        if (s1 != null)
        {
            stringbuffer.append("<ICMS>");
            // The group name is the text between the first < and > inside ICMS, for example ICMS00
            // for <ICMS00><orig>0</orig>…. A group tag with attributes matches no known name and
            // ends in TelleviaException -130.
            int i = s1.indexOf("<");
            int j = s1.indexOf(">");
            String s2 = s1.substring(i + 1, j);// Aqui é feita a verificaçao do grupo de ICMS para escolher o tipo de ICMS a ser enviado
            if (s2.equals("ICMS00"))
            {//pICMS
                // String.format uses the default locale, which may produce a comma as decimal
                // separator; the replace turns it into a dot. For example, pICMS 18 becomes 18.00
                // and 7.5 becomes 7.50.
                String pICMS = String.format("%.2f", new Object[]{Double.parseDouble(getValorFromXML(s1, "ICMS00/pICMS", true))});
                pICMS = pICMS.replace(",", ".");

                stringbuffer.append("<ICMS00>");
                // The NFCe's orig value is written under the name Orig in the SAT element.
                stringbuffer.append("<Orig>");
                stringbuffer.append(getValorFromXML(s1, "ICMS00/orig", true));
                stringbuffer.append("</Orig>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "ICMS00/CST", true));
                stringbuffer.append("</CST>");
                stringbuffer.append("<pICMS>");
                stringbuffer.append(pICMS);
                stringbuffer.append("</pICMS>");
                stringbuffer.append("</ICMS00>");
            } else if (s2.equals("ICMS40"))
            {
                stringbuffer.append("<ICMS40>");
                stringbuffer.append("<Orig>");
                stringbuffer.append(getValorFromXML(s1, "ICMS40/orig", true));
                stringbuffer.append("</Orig>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "ICMS40/CST", true));
                stringbuffer.append("</CST>");
                stringbuffer.append("</ICMS40>");
            } else if (s2.equals("ICMS60"))
            {
                // An NFCe ICMS60 group is written as an SAT ICMS40 element, using the orig and CST
                // values read from ICMS60.
                stringbuffer.append("<ICMS40>");
                stringbuffer.append("<Orig>");
                stringbuffer.append(getValorFromXML(s1, "ICMS60/orig", true));
                stringbuffer.append("</Orig>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "ICMS60/CST", true));
                stringbuffer.append("</CST>");
                stringbuffer.append("</ICMS40>");
            } else if (s2.equals("ICMS20") || s2.equals("ICMS90"))
            {
                // ICMS20 and ICMS90 are both written as ICMS00 with their own orig, CST and pICMS.
                // Any other value in these groups is not copied.
                String pICMS = String.format("%.2f", new Object[]{Double.parseDouble(getValorFromXML(s1, s2.concat("/pICMS"), true))});
                pICMS = pICMS.replace(",", ".");

                stringbuffer.append("<ICMS00>");
                stringbuffer.append("<Orig>");
                stringbuffer.append(getValorFromXML(s1, s2.concat("/orig"), true));
                stringbuffer.append("</Orig>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, s2.concat("/CST"), true));
                stringbuffer.append("</CST>");
                stringbuffer.append("<pICMS>");
                stringbuffer.append(pICMS);
                stringbuffer.append("</pICMS>");
                stringbuffer.append("</ICMS00>");
            } else if (s2.equals("ICMSSN102"))
            {
                // ICMSSN102 keeps its name and copies only orig and CSOSN.
                stringbuffer.append("<ICMSSN102>");
                stringbuffer.append("<Orig>");
                stringbuffer.append(getValorFromXML(s1, "ICMSSN102/orig", true));
                stringbuffer.append("</Orig>");
                stringbuffer.append("<CSOSN>");
                stringbuffer.append(getValorFromXML(s1, "ICMSSN102/CSOSN", true));
                stringbuffer.append("</CSOSN>");
                stringbuffer.append("</ICMSSN102>");
            } else if (s2.equals("ICMSSN900"))
            {
                // Of the two SN groups handled here, only ICMSSN900 carries pICMS, formatted to
                // two decimals the same way as ICMS00.
                String pICMSSN900 = String.format("%.2f", new Object[]{Double.parseDouble(getValorFromXML(s1, "ICMSSN900/pICMS", true))});
                pICMSSN900 = pICMSSN900.replace(",", ".");

                stringbuffer.append("<ICMSSN900>");
                stringbuffer.append("<Orig>");
                stringbuffer.append(getValorFromXML(s1, "ICMSSN900/orig", true));
                stringbuffer.append("</Orig>");
                stringbuffer.append("<CSOSN>");
                stringbuffer.append(getValorFromXML(s1, "ICMSSN900/CSOSN", true));
                stringbuffer.append("</CSOSN>");
                stringbuffer.append("<pICMS>");
                stringbuffer.append(pICMSSN900);
                stringbuffer.append("</pICMS>");
                stringbuffer.append("</ICMSSN900>");
            } else
            {
                // Any other ICMS group, for example ICMS10, stops the conversion with
                // TelleviaException -130 naming the group.
                throw new TelleviaException(-130, (new StringBuilder()).append("Imposto ICMS da NFCe '").append(s2).append("' nao conhecido pelo SAT!").toString());
            }
            stringbuffer.append("</ICMS>");
        }
        //Imposto ISSQN
        s1 = getValorFromXML(s, "imposto/ISSQN");
        // ISSQN is optional. When it is present, cMunFG and indIncentivo are mandatory, and
        // indIncentivo is written under the name indIncFisc.
        if (s1 != null)
        {
            stringbuffer.append("<ISSQN>");

            stringbuffer.append("<vDeducISSQN>");
            // vDeducao is optional in the NFCe; "0.00" stands in when it is absent.
            String vDeducao = getValorFromXML(s1, "vDeducao", false);
            if (vDeducao == null)
                stringbuffer.append("0.00");
            else
                stringbuffer.append(vDeducao);
            stringbuffer.append("</vDeducISSQN>");

            // vAliq is read as mandatory and passed through Utils.arredondarTruncar with 2 before
            // it is formatted.
            String vAliq = getValorFromXML(s1, "vAliq", true);
            if (vAliq != null)
            {
                double valorVaLiq = Utils.arredondarTruncar(Double.parseDouble(vAliq), 2, context);
                // The literal 00 is placed in front of the two-decimal value, so 5 becomes 005.00
                // and 2.5 becomes 002.50 once any comma is replaced by a dot.
                vAliq = String.format("00%.2f", valorVaLiq);
                vAliq = vAliq.replace(",", ".");

                stringbuffer.append("<vAliq>");
                stringbuffer.append(vAliq);
                stringbuffer.append("</vAliq>");
            }

            stringbuffer.append("<cMunFG>");
            stringbuffer.append(getValorFromXML(s1, "cMunFG", true));
            stringbuffer.append("</cMunFG>");

            // cNatOp is read from configuration, not from the NFCe, and is written only when the
            // lookup returns non-null.
            String cNatOp = Utils.pesquisarValor("IMPOSTO\\ISSQN\\cNatOp", 2, context);
            if (cNatOp != null)
            {
                stringbuffer.append("<cNatOp>");
                stringbuffer.append(cNatOp);
                stringbuffer.append("</cNatOp>");
            }

            stringbuffer.append("<indIncFisc>");
            stringbuffer.append(getValorFromXML(s1, "indIncentivo", true));
            stringbuffer.append("</indIncFisc>");

            stringbuffer.append("</ISSQN>");
        }
        // Imposto PIS
        s1 = getValorFromXML(s, "imposto/PIS");
        // The PIS group is chosen by the name of its first inner tag, the same way as for ICMS.
        if (s1 != null)
        {
            stringbuffer.append("<PIS>");
            int i = s1.indexOf("<");
            int j = s1.indexOf(">");
            String s2 = s1.substring(i + 1, j);//Aqui é feita a verificaçao da tag PIS para habilitar o tipo de PIS
            if (s2.equals("PISAliq"))
            {
                //* Calculo do pPIS;
                String pPIS = getValorFromXML(s, "PISAliq/pPIS", true);
                // The NFCe percentage becomes a fraction with four decimals: pPIS 1.65 gives
                // 0.0165 and 0.65 gives 0.0065.
                double pPIS1 = Double.parseDouble(pPIS);
                pPIS1 /= 100D;
                pPIS = String.format("%.4f", new Object[]{pPIS1});
                pPIS = pPIS.replace(",", ".");

                stringbuffer.append("<PISAliq>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "PISAliq/CST", true));
                stringbuffer.append("</CST>");
                // vBC is copied as found, without the two-decimal formatting that PISOutr applies.
                stringbuffer.append("<vBC>");
                stringbuffer.append(getValorFromXML(s1, "PISAliq/vBC", true));
                stringbuffer.append("</vBC>");
                stringbuffer.append("<pPIS>");
                stringbuffer.append(pPIS);
                stringbuffer.append("</pPIS>");
                stringbuffer.append("</PISAliq>");
            } else if (s2.equals("PISQtde"))
            {
                // PISQtde values are reformatted to four decimals without any division, so qBCProd
                // 2 becomes 2.0000.
                String qBCProd = getValorFromXML(s, "PISQtde/qBCProd", true);
                double qBCProd1 = Double.parseDouble(qBCProd);
                qBCProd = String.format("%.4f", new Object[]{qBCProd1});
                qBCProd = qBCProd.replace(",", ".");

                String vAliqProd = getValorFromXML(s, "PISQtde/vAliqProd", true);
                double vAliqProd1 = Double.parseDouble(vAliqProd);
                vAliqProd = String.format("%.4f", new Object[]{vAliqProd1});
                vAliqProd = vAliqProd.replace(",", ".");

                stringbuffer.append("<PISQtde>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "PISQtde/CST", true));
                stringbuffer.append("</CST>");
                stringbuffer.append("<qBCProd>");
                stringbuffer.append(qBCProd);
                stringbuffer.append("</qBCProd>");
                stringbuffer.append("<vAliqProd>");
                stringbuffer.append(vAliqProd);
                stringbuffer.append("</vAliqProd>");
                stringbuffer.append("</PISQtde>");
            } else if (s2.equals("PISNT"))
            {
                // PISNT, like PISSN, copies only CST.
                stringbuffer.append("<PISNT>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "PISNT/CST", true));
                stringbuffer.append("</CST>");
                stringbuffer.append("</PISNT>");
            } else if (s2.equals("PISOutr"))
            {
                stringbuffer.append("<PISOutr>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "PISOutr/CST", true));
                stringbuffer.append("</CST>");
                // In PISOutr every value except CST is optional and appears only when present. vBC
                // gets two decimals, pPIS is divided by 100 as in PISAliq, and the quantity fields
                // get four decimals.
                String vBC = getValorFromXML(s1, "PISOutr/vBC", false);
                if (vBC != null)
                {
                    vBC = String.format("%.2f", new Object[]{Double.parseDouble(vBC)});
                    vBC = vBC.replace(",", ".");

                    stringbuffer.append("<vBC>");
                    stringbuffer.append(vBC);
                    stringbuffer.append("</vBC>");
                }
                String pPisOutr = getValorFromXML(s1, "PISOutr/pPIS", false);
                if (pPisOutr != null)
                {
                    pPisOutr = String.format("%.4f", new Object[]{Double.parseDouble(pPisOutr) / 100D});
                    pPisOutr = pPisOutr.replace(",", ".");

                    stringbuffer.append("<pPIS>");
                    stringbuffer.append(pPisOutr);
                    stringbuffer.append("</pPIS>");
                }
                String qBCProdOutr = getValorFromXML(s1, "PISOutr/qBCProd", false);
                if (qBCProdOutr != null)
                {
                    qBCProdOutr = String.format("%.4f", new Object[]{Double.parseDouble(qBCProdOutr)});
                    qBCProdOutr = qBCProdOutr.replace(",", ".");

                    stringbuffer.append("<qBCProd>");
                    stringbuffer.append(qBCProdOutr);
                    stringbuffer.append("</qBCProd>");
                }
                String vAliqProdOutr = getValorFromXML(s1, "PISOutr/vAliqProd", false);
                if (vAliqProdOutr != null)
                {
                    vAliqProdOutr = String.format("%.4f", new Object[]{Double.parseDouble(vAliqProdOutr)});
                    vAliqProdOutr = vAliqProdOutr.replace(",", ".");

                    stringbuffer.append("<vAliqProd>");
                    stringbuffer.append(vAliqProdOutr);
                    stringbuffer.append("</vAliqProd>");
                }
                stringbuffer.append("</PISOutr>");
            } else if (s2.equals("PISSN"))
            {
                stringbuffer.append("<PISSN>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "PISSN/CST", true));
                stringbuffer.append("</CST>");
                stringbuffer.append("</PISSN>");
            } else
            {
                // Any other PIS group stops the conversion with TelleviaException -130 naming the
                // group.
                throw new TelleviaException(-130, (new StringBuilder()).append("Imposto PIS da NFCe '").append(s2).append("' nao conhecido pelo SAT!").toString());
            }
            stringbuffer.append("</PIS>");
        } else
        {
            // PIS is mandatory for every item and its absence raises TelleviaSatException -251.
            // COFINS below is equally mandatory but raises TelleviaException -251.
            throw new TelleviaSatException(-251, "Tag 'PIS' Obrigatoria nao informada!");
        }
        //PISST
        s1 = getValorFromXML(s, "imposto/PISST");
        // PISST is optional. A pPIS inside it selects the percentage form, writing vBC and pPIS as
        // a fraction (1.65 becomes 0.0165). Otherwise qBCProd and vAliqProd are read as optional
        // and copied unformatted.
        if (s1 != null)
        {
            stringbuffer.append("<PISST>");
            //* pPISST */
            String pPISST = getValorFromXML(s1, "pPIS", false);
            if (pPISST != null)
            {
                String valorpPIS = getValorFromXML(s, "PISST/pPIS", false);
                double value_pPIS = Double.parseDouble(valorpPIS);
                value_pPIS /= 100;
                pPISST = String.format("%.4f", new Object[]{value_pPIS});
                pPISST = pPISST.replace(",", ".");
                //* vBC */
                String vBC = getValorFromXML(s1, "vBC", false);
                // vBC is copied as found, with no formatting.
                stringbuffer.append("<vBC>");
                stringbuffer.append(vBC);
                stringbuffer.append("</vBC>");
                //* pPISST */
                stringbuffer.append("<pPIS>");
                stringbuffer.append(pPISST);
                stringbuffer.append("</pPIS>");
            } else
            {
                //* qBCProd */
                String qBCProd = getValorFromXML(s1, "qBCProd", false);
                stringbuffer.append("<qBCProd>");
                stringbuffer.append(qBCProd);
                stringbuffer.append("</qBCProd>");
                //* vAliqProd */
                String vAliqProd = getValorFromXML(s1, "vAliqProd", false);
                stringbuffer.append("<vAliqProd>");
                stringbuffer.append(vAliqProd);
                stringbuffer.append("</vAliqProd>");
            }
            stringbuffer.append("</PISST>");
        }
        //COFINS
        s1 = getValorFromXML(s, "imposto/COFINS");
        // COFINS uses the same group mapping and formatting as PIS, with pCOFINS in place of pPIS;
        // for example, COFINSAliq pCOFINS 7.6 becomes 0.0760.
        if (s1 != null)
        {
            stringbuffer.append("<COFINS>");
            int i = s1.indexOf("<");
            int j = s1.indexOf(">");
            String s2 = s1.substring(i + 1, j);//Aqui é feita a verificaçao da tag COFINS para habilitar o tipo de COFINS
            if (s2.equals("COFINSAliq"))
            {
                String pCofins = getValorFromXML(s, "COFINSAliq/pCOFINS", true);
                double pCofins1 = Double.parseDouble(pCofins);
                pCofins1 /= 100D;
                pCofins = String.format("%.4f", new Object[]{pCofins1});
                pCofins = pCofins.replace(",", ".");

                stringbuffer.append("<COFINSAliq>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "COFINSAliq/CST", true));
                stringbuffer.append("</CST>");
                stringbuffer.append("<vBC>");
                stringbuffer.append(getValorFromXML(s1, "COFINSAliq/vBC", true));
                stringbuffer.append("</vBC>");
                stringbuffer.append("<pCOFINS>");
                stringbuffer.append(pCofins);
                stringbuffer.append("</pCOFINS>");
                stringbuffer.append("</COFINSAliq>");
            } else if (s2.equals("COFINSQtde"))
            {
                String qBCProd = getValorFromXML(s, "COFINSQtde/qBCProd", true);
                double qBCProd1 = Double.parseDouble(qBCProd);
                qBCProd = String.format("%.4f", new Object[]{qBCProd1});
                qBCProd = qBCProd.replace(",", ".");

                // vAliqProd keeps its per-unit value and is only reformatted, so 0.5 is written as
                // 0.5000.
                String vAliqProd = getValorFromXML(s, "COFINSQtde/vAliqProd", true);
                double vAliqProd1 = Double.parseDouble(vAliqProd);
                vAliqProd = String.format("%.4f", new Object[]{vAliqProd1});
                vAliqProd = vAliqProd.replace(",", ".");

                stringbuffer.append("<COFINSQtde>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "COFINSQtde/CST", true));
                stringbuffer.append("</CST>");
                stringbuffer.append("<qBCProd>");
                stringbuffer.append(qBCProd);
                stringbuffer.append("</qBCProd>");
                stringbuffer.append("<vAliqProd>");
                stringbuffer.append(vAliqProd);
                stringbuffer.append("</vAliqProd>");
                stringbuffer.append("</COFINSQtde>");
            } else if (s2.equals("COFINSNT"))
            {
                stringbuffer.append("<COFINSNT>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "COFINSNT/CST", true));
                stringbuffer.append("</CST>");
                stringbuffer.append("</COFINSNT>");
            } else if (s2.equals("COFINSOutr"))
            {
                // As in PISOutr, only CST is mandatory here. vBC 10 becomes 10.00 and pCOFINS 3
                // becomes 0.0300.
                stringbuffer.append("<COFINSOutr>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "COFINSOutr/CST", true));
                stringbuffer.append("</CST>");
                String vBC = getValorFromXML(s1, "COFINSOutr/vBC", false);
                if (vBC != null)
                {
                    vBC = String.format("%.2f", new Object[]{Double.parseDouble(vBC)});
                    vBC = vBC.replace(",", ".");

                    stringbuffer.append("<vBC>");
                    stringbuffer.append(vBC);
                    stringbuffer.append("</vBC>");
                }
                String pCofinsOutr = getValorFromXML(s1, "COFINSOutr/pCOFINS", false);
                if (pCofinsOutr != null)
                {
                    pCofinsOutr = String.format("%.4f", new Object[]{Double.parseDouble(pCofinsOutr) / 100D});
                    pCofinsOutr = pCofinsOutr.replace(",", ".");

                    stringbuffer.append("<pCOFINS>");
                    stringbuffer.append(pCofinsOutr);
                    stringbuffer.append("</pCOFINS>");
                }
                String qBCProdOutr = getValorFromXML(s1, "COFINSOutr/qBCProd", false);
                if (qBCProdOutr != null)
                {
                    qBCProdOutr = String.format("%.4f", new Object[]{Double.parseDouble(qBCProdOutr)});
                    qBCProdOutr = qBCProdOutr.replace(",", ".");

                    stringbuffer.append("<qBCProd>");
                    stringbuffer.append(qBCProdOutr);
                    stringbuffer.append("</qBCProd>");
                }
                String vAliqProdOutr = getValorFromXML(s1, "COFINSOutr/vAliqProd", false);
                if (vAliqProdOutr != null)
                {
                    vAliqProdOutr = String.format("%.4f", new Object[]{Double.parseDouble(vAliqProdOutr)});
                    vAliqProdOutr = vAliqProdOutr.replace(",", ".");

                    stringbuffer.append("<vAliqProd>");
                    stringbuffer.append(vAliqProdOutr);
                    stringbuffer.append("</vAliqProd>");
                }
                stringbuffer.append("</COFINSOutr>");
            } else if (s2.equals("COFINSSN"))
            {
                stringbuffer.append("<COFINSSN>");
                stringbuffer.append("<CST>");
                stringbuffer.append(getValorFromXML(s1, "COFINSSN/CST", true));
                stringbuffer.append("</CST>");
                stringbuffer.append("</COFINSSN>");
            } else
            {
                throw new TelleviaException(-130, (new StringBuilder()).append("Imposto COFINS da NFCe '").append(s2).append("' nao conhecido pelo SAT!").toString());
            }
            stringbuffer.append("</COFINS>");
        } else
        {
            // A missing COFINS stops the conversion after PIS and PISST have already been
            // appended; the partial buffer is lost with the exception.
            throw new TelleviaException(-251, "Tag 'COFINS' Obrigatoria nao informada!");
        }
        //* COFINSST */
        s1 = getValorFromXML(s, "imposto/COFINSST");
        // COFINSST mirrors PISST, except that in the quantity form qBCProd and vAliqProd are
        // mandatory, and a missing one throws TelleviaException -120.
        if (s1 != null)
        {
            stringbuffer.append("<COFINSST>");
            //* pCOFINSST */
            String pCOFINSST = getValorFromXML(s1, "pCOFINS", false);
            if (pCOFINSST != null)
            {
                String valorpCOFINS = getValorFromXML(s, "COFINSST/pCOFINS", false);
                double value_pCOFINS = Double.parseDouble(valorpCOFINS);
                value_pCOFINS /= 100;
                pCOFINSST = String.format("%.4f", new Object[]{value_pCOFINS});
                pCOFINSST = pCOFINSST.replace(",", ".");
                //* vBC */
                String vBC = getValorFromXML(s1, "vBC", false);
                stringbuffer.append("<vBC>");
                stringbuffer.append(vBC);
                stringbuffer.append("</vBC>");
                //* pCOFINSST */
                stringbuffer.append("<pCOFINS>");
                stringbuffer.append(pCOFINSST);
                stringbuffer.append("</pCOFINS>");
            } else
            {
                //* qBCProd */
                String qBCProd = getValorFromXML(s1, "qBCProd", true);
                stringbuffer.append("<qBCProd>");
                stringbuffer.append(qBCProd);
                stringbuffer.append("</qBCProd>");

                //* vAliqProd */
                String vAliqProd = getValorFromXML(s1, "vAliqProd", true);
                stringbuffer.append("<vAliqProd>");
                stringbuffer.append(vAliqProd);
                stringbuffer.append("</vAliqProd>");
            }
            stringbuffer.append("</COFINSST>");
        }
        // The closing tag is added only after every group has passed its checks, so any block that
        // is returned is complete.
        stringbuffer.append("</imposto>");
        return stringbuffer.toString();
    }

    /**
     * Rebuilds the prod block field by field in a fixed order, leaving out any NFCe field not
     * named here. A non-numeric qCom or vUnCom becomes TelleviaException -121 carrying the
     * parser's message. Missing mandatory fields throw TelleviaException -120 from
     * getValorFromXML.
     */
    private static String retornaTagProdSat(String s, Context context)
    {
        StringBuffer stringbuffer;
        String s1;
        stringbuffer = new StringBuffer("<prod>");
        // The cProd opening tag is written before the lookup. If the lookup throws, the half-built
        // buffer is discarded together with the call.
        stringbuffer.append("<cProd>");
        try
        {
            s1 = getValorFromXML(s, "prod/cProd", true);
            stringbuffer.append(s1);
            stringbuffer.append("</cProd>");

            // cEAN is skipped when it is missing or blank, so an empty <cEAN></cEAN> produces no
            // tag.
            s1 = getValorFromXML(s, "prod/cEAN", false);
            if (s1 != null && !s1.trim().equals(""))
            {
                stringbuffer.append("<cEAN>");
                stringbuffer.append(s1);
                stringbuffer.append("</cEAN>");
            }

            s1 = getValorFromXML(s, "prod/xProd", true);
            stringbuffer.append("<xProd>");
            stringbuffer.append(s1);
            stringbuffer.append("</xProd>");

            stringbuffer.append("<NCM>");
            stringbuffer.append(getValorFromXML(s, "prod/NCM", true));
            stringbuffer.append("</NCM>");

            stringbuffer.append("<CFOP>");
            stringbuffer.append(getValorFromXML(s, "prod/CFOP", true));
            stringbuffer.append("</CFOP>");

            stringbuffer.append("<uCom>");
            stringbuffer.append(getValorFromXML(s, "prod/uCom", true));
            stringbuffer.append("</uCom>");

            s1 = getValorFromXML(s, "prod/qCom", true);
            // qCom is reformatted to four decimals with a dot: 1 becomes 1.0000 and 2.5 becomes
            // 2.5000.
            double qCom = Double.parseDouble(s1);
            s1 = String.format("%.4f", new Object[]{qCom});
            s1 = s1.replace(",", ".");
            stringbuffer.append("<qCom>");
            stringbuffer.append(s1);
            stringbuffer.append("</qCom>");
            //* vUnCom */
            String vUnCom = getValorFromXML(s, "prod/vUnCom", true);
            // vUnCom is passed through Utils.arredondarTruncar with 3 and then printed with three
            // decimals, so 10 becomes 10.000.
            double valorVUnCom = Utils.arredondarTruncar(Double.parseDouble(vUnCom), 3, context);
            s1 = String.format("%.3f", new Object[]{valorVUnCom});
            s1 = s1.replace(",", ".");
            stringbuffer.append("<vUnCom>");
            stringbuffer.append(s1);
            stringbuffer.append("</vUnCom>");

            // indRegra is read from configuration, not from the NFCe, so every item gets the same
            // value.
            stringbuffer.append("<indRegra>" + Utils.pesquisarValor("PROD\\indRegra", 2, context) + "</indRegra>");

            // vDesc and vOutro are copied unformatted. Their sums over all items are what fazTotal
            // subtracts from the ICMSTot values.
            s1 = getValorFromXML(s, "prod/vDesc", false);
            if (s1 != null)
            {
                stringbuffer.append("<vDesc>");
                stringbuffer.append(s1);
                stringbuffer.append("</vDesc>");
            }

            s1 = getValorFromXML(s, "prod/vOutro", false);
            if (s1 != null)
            {
                stringbuffer.append("<vOutro>");
                stringbuffer.append(s1);
                stringbuffer.append("</vOutro>");
            }
            //CEST
            s1 = getValorFromXML(s, "prod/CEST", false);
            // CEST has no element of its own here and is carried as an obsFiscoDet entry. The
            // double quotes around xCampoDet become single quotes after the replacement in
            // parseNFCe2Sat.
            if (s1 != null)
            {
                stringbuffer.append("<obsFiscoDet xCampoDet=\"Cod. CEST\"><xTextoDet>");
                stringbuffer.append(s1);
                stringbuffer.append("</xTextoDet></obsFiscoDet>");
            }
            //cProdANP
            s1 = getValorFromXML(s, "prod/comb/cProdANP", false);
            // cProdANP is read two levels down through prod/comb, and counts as absent when comb
            // is missing.
            if (s1 != null)
            {
                stringbuffer.append("<obsFiscoDet xCampoDet=\"Cod. Produto ANP\"><xTextoDet>");
                stringbuffer.append(s1);
                stringbuffer.append("</xTextoDet></obsFiscoDet>");
            }
        }
        catch (NumberFormatException e)
        {
            // Only NumberFormatException is converted here; a TelleviaException from a missing tag
            // passes through unchanged.
            throw new TelleviaException(-121, (new StringBuilder()).append("Formatacao de tag NFCe invalida. Verifique os valores contido na tag <prod>. ").append("[CAUSA: '").append(e.getMessage()).append("']").toString());
        }
        stringbuffer.append("</prod>");
        return stringbuffer.toString();
    }
}
