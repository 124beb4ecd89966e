package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The identity list, the current identity, the licence text and the service-point cache are static
 * and shared by every instance. servicePoint, servicePointGms and error belong to the instance.
 */
public class KSecure {

	public static KIdentity currentIdentity;
	public static String strUpdatedLicenceEncrypted = "";
	// Cached GET_SERVICE_POINT responses, keyed by login id
	public static Map<String, String> tempServicePointForIdentity = new HashMap<>();
	public static ArrayList<KIdentity> identities = new ArrayList<>();
	String DEBUG_STRING = getClass().getName();
	private String error = "";
	public String servicePoint = ServicePoint.getServicePoint();
	public String servicePointGms = ServicePoint.getGsmServicePoint();
	public Boolean bIsDecrypting = false;
	Context mContext;

	/**
	 * Returns the instance servicePoint. That is the last registered sp in the response, or the
	 * value it already held when every entry is NOT_REGISTERED, the result is not true, or parsing
	 * fails.
	 */
	private String parseServicePoint(String xml) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading server points");
		error = "";

		try {
			String sp_result = "";

			XPath xPath = XPathFactory.newInstance().newXPath();
			StringReader sReader = new StringReader(xml);
			InputSource inputSource = new InputSource(sReader);
			Node doc = (Node) xPath.evaluate("/", inputSource, XPathConstants.NODE);

			sp_result = ((Node) xPath.evaluate("//result", doc,
					XPathConstants.NODE)).getTextContent();

			String sp_message = ((Node) xPath.evaluate("//message", doc,
					XPathConstants.NODE)).getTextContent();

			if (Boolean.parseBoolean(sp_result.toLowerCase().trim())) {

				xPath.reset();
				NodeList nodeSpEmails = (NodeList) xPath.evaluate(
						"//service_points/service_point", doc,
						XPathConstants.NODESET);
				if (nodeSpEmails != null) {// email nodes
					for (int j = 0; j < nodeSpEmails.getLength(); j++) {
						Node nodeSpEmail = nodeSpEmails.item(j);
						NodeList nodeChildEmails = nodeSpEmail.getChildNodes();
						if (nodeChildEmails != null) {// email child nodes
							KIdentity identity = new KIdentity();

							for (int i = 0; i < nodeChildEmails.getLength(); i++) {
								Node node = nodeChildEmails.item(i);
								if (node.getNodeName().compareToIgnoreCase("sp") == 0) {
									if (node.getTextContent().equalsIgnoreCase(
											"NOT_REGISTERED")) {
										identity.servicePoint = ServicePoint
												.getServicePoint();
									} else {
										identity.servicePoint = node
												.getTextContent();
										servicePoint = node.getTextContent();
									}
								}

							}
						}
					}
				} else
					error = sp_message;

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING , ex);
			error = ex.getLocalizedMessage();
		}

		return servicePoint;
	}

	/**
	 * Applies the service points in a GET_SERVICE_POINT response to the stored identities. The
	 * list is always written back in the finally block, even when parsing throws.
	 */
	private void setApplicationServicePoint(String xml) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading server points");
		error = "";

		try {
			// The stored identities must be loaded first, because the matching below searches the
			// static list and the finally block saves whatever it holds.
			loadIdentitiesFromFile();

			String sp_result = "";

			XPath xPath = XPathFactory.newInstance().newXPath();
			StringReader sReader = new StringReader(xml);
			InputSource inputSource = new InputSource(sReader);
			Node doc = (Node) xPath.evaluate("/", inputSource, XPathConstants.NODE);

			// A response without a result or message element makes getTextContent fail on null,
			// and the catch records that as the error.
			sp_result = ((Node) xPath.evaluate("//result", doc,
					XPathConstants.NODE)).getTextContent();

			String sp_message = ((Node) xPath.evaluate("//message", doc,
					XPathConstants.NODE)).getTextContent();

			// Only a result of "true" (any case, surrounding spaces ignored) applies the service
			// points.
			if (Boolean.parseBoolean(sp_result.toLowerCase().trim())) {

				xPath.reset();

				NodeList nodeSpEmails = (NodeList) xPath.evaluate(
						"//service_points/service_point", doc,
						XPathConstants.NODESET);
				if (nodeSpEmails != null) {// email nodes
					for (int j = 0; j < nodeSpEmails.getLength(); j++) {
						Node nodeSpEmail = nodeSpEmails.item(j);
						NodeList nodeChildEmails = nodeSpEmail.getChildNodes();
						if (nodeChildEmails != null) {// email child nodes
							KIdentity identity = new KIdentity();

							for (int i = 0; i < nodeChildEmails.getLength(); i++) {
								Node node = nodeChildEmails.item(i);
								if (node.getNodeName().compareToIgnoreCase(
										"loginid") == 0) {
									identity.emailId = node.getTextContent();
									identity.username = node.getTextContent();

								}

								if (node.getNodeName().compareToIgnoreCase("sp") == 0) {
									// NOT_REGISTERED falls back to the default endpoint for this
									// identity only. The instance-wide servicePoint keeps its
									// previous value, so the last registered point in the response
									// wins.
									if (node.getTextContent().equalsIgnoreCase(
											"NOT_REGISTERED")) {
										identity.servicePoint = ServicePoint
												.getServicePoint();
									} else {
										identity.servicePoint = node
												.getTextContent();
										servicePoint = node.getTextContent();
									}
								}

								if (node.getNodeName().compareToIgnoreCase(
										"gm_sp") == 0) {
									if (node.getTextContent().equalsIgnoreCase(
											"NOT_REGISTERED")) {
										identity.servicePointGms = ServicePoint
												.getGsmServicePoint();
									} else {
										identity.servicePointGms = node
												.getTextContent();
										servicePointGms = node.getTextContent();
									}
								}
							}

							// The first stored identity whose username or email equals the login
							// id supplies a username. Every stored identity with that username
							// then gets the new points. If none match, temp stays empty and only
							// identities with an empty username are updated.
							String temp = "";
							for (KIdentity id : KSecure.identities) {
								if (id.getUsername().compareToIgnoreCase(
										identity.getUsername()) == 0
										|| id.getEmailId().compareToIgnoreCase(
										identity.getEmailId()) == 0) {
									temp = id.getUsername();
									break;
								}
							}
							for (KIdentity id : KSecure.identities) {
								if (id.getUsername().compareToIgnoreCase(temp) == 0) {
									id.servicePoint = identity.servicePoint;
									id.servicePointGms = identity.servicePointGms;
								}
							}

						}
					}
				} else
					error = sp_message;

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING , ex);
			error = ex.getLocalizedMessage();
		}
		finally {
			// persist the updated identities
			saveIdentities();
		}
	}

	/**
	 * Returns 0 only when a non-empty service-point response was parsed and left no error,
	 * otherwise -1. A cached response is reused, so the server is asked at most once per login id
	 * unless the cached value is empty.
	 */
	public int fnLoadEndPoints(String loginId) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading endpoints for " + loginId);

		error = "";
		int nResult = -1;
		try {

			String xml = tempServicePointForIdentity.get(loginId);

			// A missing cache entry and a cached empty response are both treated as a miss, so an
			// empty reply is fetched again on the next call.
			if (xml == null)
				xml = "";

			AndroidCommunication telnobexCommunication;
			if (xml.length() == 0) {
				String requestXml = "<parameters><loginid>" + loginId
						+ "</loginid></parameters>";

				telnobexCommunication = new AndroidCommunication(mContext);

				xml = telnobexCommunication.executeCommand("CLIENT",
						"GET_SERVICE_POINT", requestXml);

				// Save the temp service point in memory
				tempServicePointForIdentity.put(loginId, xml);
			} else {
				// The client object is created only on the fetch path. The error branch below is
				// reached only when the fetch returned empty, so it is never read through this
				// null.
				telnobexCommunication = null;
			}

			if (xml.length() > 0) {

				setApplicationServicePoint(xml);
				// Success is judged only by the error text that setApplicationServicePoint leaves
				// behind, since that method returns nothing.
				Boolean bEndParsed = error.length() <= 0;
				if (bEndParsed) {
					nResult = 0;
				}

			} else
				error = telnobexCommunication.getError();

		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING , ex);
			error = ex.getMessage();
		}
		return nResult;
	}

	// Builds identities from the identity xml returned by the server
	private Boolean parseIdentity(String xml, String sEmail,
			String DecryptPassword) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Parsing identity from identity xml");

		Boolean bIsCreateIdentity = true;
		String rawPassword = "";
		try {

			XPath xPath = XPathFactory.newInstance().newXPath();
			StringReader sReader = new StringReader(xml);
			InputSource inputSource = new InputSource(sReader);
			Node doc = (Node) xPath.evaluate("/", inputSource,
					XPathConstants.NODE);
			Node nodeLogin = (Node) xPath.evaluate("//login", doc,
					XPathConstants.NODE);

			String sUserName = "";
			String sPassword = "";
			if (nodeLogin != null) {
				NodeList nodeLogins = nodeLogin.getChildNodes();
				if (nodeLogins != null) {

					for (int i = 0; i < nodeLogins.getLength(); i++) {
						Node nodeProp = nodeLogins.item(i);
						if (nodeProp.getNodeName().compareToIgnoreCase("id") == 0)
							sUserName = nodeProp.getTextContent();

						if (nodeProp.getNodeName().compareToIgnoreCase(
								"password") == 0) {
							sPassword = nodeProp.getTextContent();
							// rawPass is filled only when the login element has a password child.
							// Otherwise each identity gets an empty string.
							rawPassword = DecryptPassword;
						}

					}
				}
			}

			xPath.reset();
			NodeList nodeEmails = (NodeList) xPath.evaluate("//emaillist/email",
					doc, XPathConstants.NODESET);
			if (nodeEmails != null) {// email nodes
				for (int j = 0; j < nodeEmails.getLength(); j++) {
					// Username, password and raw password from the login element are copied into
					// every email entry.
					KIdentity identity = new KIdentity();
					identity.username = sUserName;
					identity.password = sPassword;
					identity.rawPass = rawPassword;
					Node nodeEmail = nodeEmails.item(j);
					NodeList nodeChildEmails = nodeEmail.getChildNodes();
					if (nodeChildEmails != null) {// email child nodes

						for (int i = 0; i < nodeChildEmails.getLength(); i++) {
							Node node = nodeChildEmails.item(i);
							if (node.getNodeName().compareToIgnoreCase("id") == 0) {
								identity.emailId = node.getTextContent();
							}
							// An identity is added to the static list only from inside a key
							// element. An email without one is parsed but never stored.
							if (node.getNodeName().compareToIgnoreCase("key") == 0) {// key

								NodeList nodeChildKeys = node.getChildNodes();
								if (nodeChildKeys != null) {// key child nodes

									for (int k = 0; k < nodeChildKeys
											.getLength(); k++) {
										Node nodeKey = nodeChildKeys.item(k);
										if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"decryptionkeybysymmios") == 0) {
											identity.privateKey = nodeKey
													.getTextContent();
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("status") == 0) {
											identity.status = nodeKey
													.getTextContent();
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("mode") == 0) {
											identity.mode = nodeKey
													.getTextContent();
										}
										if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"decryptionkeybysymmiossensi") == 0) {
											identity.m_strDecryptionKeyBySymmIosSensi = nodeKey
													.getTextContent();
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("key_type") == 0) {
											// A non-numeric key_type, reseller_id, auth_mode, port
											// or timeout throws. The rest of the response is
											// skipped and false is returned.
											identity.keyType = Integer
													.parseInt(nodeKey
															.getTextContent());
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase(
														"validfrom") == 0) {
											identity.validFrom = nodeKey
													.getTextContent();
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("validto") == 0) {
											identity.validTo = nodeKey
													.getTextContent();
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("modified") == 0) {
											identity.createdOn = nodeKey
													.getTextContent();
										}

										if (nodeKey.getNodeName()
												.compareToIgnoreCase("keymode") == 0) {
											identity.keyMode = nodeKey
													.getTextContent();
										}
										
										if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"reseller_id") == 0) {
											identity.resellerId = Integer
													.parseInt(nodeKey
															.getTextContent());
										}
										if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"reseller_addin_logo") == 0) {
											identity.resellerLogo = nodeKey
													.getTextContent();
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase(
														"addons_allow_notifications") == 0) {
											identity.allowNotification = Boolean.parseBoolean(nodeKey.getTextContent().toLowerCase());
										}

										// Email content for the signature
										if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"email_signature") == 0) {
											if (nodeKey.getTextContent()
													.toString() != null) {
												identity.emailBodySignature = nodeKey
														.getTextContent()
														.toString();
											}
										}

										// 2FA
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("twofa") == 0) {
											if (nodeKey.getTextContent()
													.toString() != null) {
												identity.str2FA = nodeKey
														.getTextContent()
														.toString();
											}

										}

										// Mail account details
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("gwa") == 0) {

											// The account fields are read from the children of the
											// first child of gwa, not from gwa itself.
											Node nodeParent = nodeKey
													.getFirstChild();
											NodeList nodeChildGWAs = nodeParent
													.getChildNodes();

												if (nodeChildGWAs != null) {

												for (int i_child = 0; i_child < nodeChildGWAs
														.getLength(); i_child++) {
													Node nodeKeyChild = nodeChildGWAs
															.item(i_child);
													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"type") == 0) {
														String sTempEmail = nodeKeyChild
																.getTextContent();
														// An empty type gives -1; an empty port or smtpport
														// gives 0.
														identity.mailType = -1;
														if (sTempEmail.length() > 0)
															identity.mailType = Integer
																	.parseInt(sTempEmail);
													}

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"lid") == 0)
														identity.mailLoginId = nodeKeyChild
																.getTextContent();

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"secured_email_account_password") == 0)
														identity.mailPWD = nodeKeyChild
																.getTextContent();

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"exchangeurl") == 0)
														identity.exchangeURL = nodeKeyChild
																.getTextContent();

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"server") == 0)
														identity.imapServer = nodeKeyChild
																.getTextContent();

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"smtpserver") == 0)
														identity.smtpServer = nodeKeyChild
																.getTextContent();

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"port") == 0) {
														String sTempEmail = nodeKeyChild
																.getTextContent();
														identity.imapPort = 0;
														if (sTempEmail.length() > 0)
															identity.imapPort = Integer
																	.parseInt(sTempEmail);
													}

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"smtpport") == 0) {
														String sTempEmail = nodeKeyChild
																.getTextContent();
														if (sTempEmail
																.length() == 0)
															identity.smtpPort = 0;
														else
															identity.smtpPort = Integer
																	.parseInt(sTempEmail);
													}

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"ssl") == 0) {
														identity.useSSL = Boolean
																.parseBoolean(nodeKeyChild
																		.getTextContent()
																		.toLowerCase());
													}
													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"tls") == 0) {
														identity.useTls = Boolean
																.parseBoolean(nodeKeyChild
																		.getTextContent()
																		.toLowerCase());
													}

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"smtpissecured") == 0) {
														identity.isSMTPSecured = Boolean
																.parseBoolean(nodeKeyChild
																		.getTextContent()
																		.toLowerCase());
													}

												}
											}

										}

									}

									// We have to check if identity already exists,
									// then replace old identity with latest one ,
									for (int L = 0; L < identities.size(); L++) {
										KIdentity ident = identities.get(L);
										if (ident != null) {
											if (ident.emailId
													.compareToIgnoreCase(identity.emailId) == 0) {
												identities.remove(L);
												break;
											}
										}
									}

									// Each new identity takes the instance endpoints that
									// fnLoadEndPoints set, so endpoints should be loaded before
									// parsing.
									identity.servicePoint = servicePoint;
									identity.servicePointGms = servicePointGms;
									identities.add(identity);

									// While decrypting, the current identity is chosen by exact
									// email match only, and revoked addresses are not excluded.
									// Otherwise a username match also counts, and any email
									// containing "revoked" is skipped.
									if (bIsDecrypting) {
										if (sEmail
												.compareToIgnoreCase(identity.emailId) == 0) {
											currentIdentity = identity;
										}
									} else if (sEmail
											.compareToIgnoreCase(identity.emailId) == 0
											|| sEmail
											.compareToIgnoreCase(identity.username) == 0) {

										// This will check if user is revoked
										// or not

										if (!identity.emailId.contains("revoked")) {
											currentIdentity = identity;
										}

									}
								}

							}
							// Config values are written to the identity object already added
							// above. The stored entry therefore sees them, whichever order key and
							// telnobex_config appear in.
							if (node.getNodeName().compareToIgnoreCase(
									"telnobex_config") == 0) {// key
								NodeList nodeChildKeys = node.getChildNodes();
								if (nodeChildKeys != null) {// key child nodes

									for (int k = 0; k < nodeChildKeys
											.getLength(); k++) {
										Node nodeKey = nodeChildKeys.item(k);
										if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"login_timeout_on_clients_in_mins") == 0)
											identity.login_timeout_on_clients_in_mins = Integer
													.parseInt(nodeKey
															.getTextContent());
										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"digital_sign") == 0)
											identity.bShould_Digitally_sign = Boolean
													.parseBoolean(nodeKey
															.getTextContent()
															.toLowerCase());
										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"digital_sign_subject_prefix") == 0)
											identity.m_StrSignSubject = nodeKey
													.getTextContent();

										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"signed_body_text") == 0)
											identity.m_str_SignedBodyText = nodeKey
													.getTextContent();

										// Property to decide
										// whether to store files to gss
										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"store_email_to_gss_folder") == 0)
											identity.bStore_Email_To_Gss_Folder = Boolean
													.parseBoolean(nodeKey
															.getTextContent()
															.toLowerCase());
										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"gss_sync_enabled") == 0)
											identity.bGssEnabled = Boolean
													.parseBoolean(nodeKey
															.getTextContent()
															.toLowerCase());

										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"templates") == 0) {
											NodeList nodeChildKeys1 = nodeKey
													.getChildNodes();
											if (nodeChildKeys1 != null) {// key
												// child
												// nodes

												identity.m_strCustomEncryptionEmailHtml = nodeChildKeys1.item(0).getTextContent();
												identity.m_strCustomEncryptionEmail = nodeChildKeys1.item(1).getTextContent();
											}
										}
										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"clouddetails") == 0) {
											NodeList nodeChildKeys1 = nodeKey
													.getChildNodes();
											if (nodeChildKeys1 != null) {// key
												// child
												// nodes

												for (int i1 = 0; i1 < nodeChildKeys1
														.getLength(); i1++) {
													Node nodeCloudGroups = nodeChildKeys1
															.item(i1);
													if (nodeCloudGroups
															.getNodeName()
															.compareToIgnoreCase(
																	"region") == 0)
														identity.strRegion = nodeCloudGroups
																.getTextContent();

													else if (nodeCloudGroups
															.getNodeName()
															.compareToIgnoreCase(
																	"bucket") == 0)
														identity.strBucket = nodeCloudGroups
																.getTextContent();

													else if (nodeCloudGroups
															.getNodeName()
															.compareToIgnoreCase(
																	"awslid") == 0)
														identity.strAwsLoginId = nodeCloudGroups
																.getTextContent();

													else if (nodeCloudGroups
															.getNodeName()
															.compareToIgnoreCase(
																	"awsp") == 0)
														identity.strAwsPassword = nodeCloudGroups
																.getTextContent();

													else if (nodeCloudGroups
															.getNodeName()
															.compareToIgnoreCase(
																	"mode") == 0)
														identity.m_strStoreGSSFiles = nodeCloudGroups
																.getTextContent();

													else if (nodeCloudGroups
															.getNodeName()
															.compareToIgnoreCase(
																	"privategsskeyvalueref") == 0)
														identity.m_strPrivateGssKeyValueRef = nodeCloudGroups
																.getTextContent();
												}

											}
										}

										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"auth_mode") == 0)
											identity.m_AuthMode = Integer
													.parseInt(nodeKey
															.getTextContent());
										
										nodeKey.getNodeName().toString();

										// Licensing model
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("lm") == 0) {
											// The encrypted licence text is kept in a static field
											// before it is applied, so it outlives this instance.
											strUpdatedLicenceEncrypted = nodeKey
													.getTextContent()
													.toString();
											setConfigurationsFromLicensingModel(strUpdatedLicenceEncrypted);
										}

										if (nodeKey.getNodeName()
												.compareToIgnoreCase("lmc") == 0) {
											setClassificationConfigurationsFromLicensingModel(
													nodeKey.getTextContent()
															.toString());
										}

									}

								}
							}
						}
					}
				}
			}


			// Unregistered Users
			Node NodeUnReg = (Node) xPath.evaluate("//unregisteredlist", doc,
					XPathConstants.NODE);

			// A response without an unregisteredlist element fails here. The method then returns
			// false, even though the registered identities above were already added and are still
			// saved.
			NodeList nodes = NodeUnReg.getChildNodes();
			if (nodes != null) {// child nodes of unregistered list

				// A single identity object is used for the whole list. At most one entry, the one
				// matching sEmail, is ever filled in and added.
				KIdentity identity = new KIdentity();
				for (int i = 0; i < nodes.getLength(); i++) {

					Node childnode = nodes.item(i);

					if (childnode.getNodeName().compareToIgnoreCase(
							"email") == 0) {
						String sEmail1 = childnode.getTextContent();

						if (sEmail1.compareToIgnoreCase(sEmail) == 0) {

							NamedNodeMap NodeAttibutes = childnode
									.getAttributes();
							// The unregistered reason is read from the first attribute of the
							// email element and must be an integer.
							Node NodeAttribute = NodeAttibutes.item(0);

							String temp = NodeAttribute.getTextContent();

							identity.emailId = sEmail1;
							identity.status = "unregistered";
							identity.unregReason = Integer.parseInt(temp);

							identities.add(identity);

							// This early return still runs the finally block, so the unregistered
							// entry is saved.
							return bIsCreateIdentity;

						}

					}
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING , ex);
			error = ex.getLocalizedMessage();
			bIsCreateIdentity = false;
		} finally {

			// persist the parsed identities
			if (identities != null && identities.size() > 0)
				saveIdentities();
		}

		return bIsCreateIdentity;
	}
}
