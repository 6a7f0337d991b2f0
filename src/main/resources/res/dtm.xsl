<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the XML that DecipherChatSummary.generatePDF writes into XSL-FO for Apache FOP -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:template match="/dtm">
		<fo:root font-family="Helvetica" font-size="10pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="page" margin="0.5in">
					<xsl:attribute name="page-width">
						<xsl:choose>
							<xsl:when test="a4">210mm</xsl:when>
							<xsl:otherwise>8.5in</xsl:otherwise>
						</xsl:choose>
					</xsl:attribute>
					<xsl:attribute name="page-height">
						<xsl:choose>
							<xsl:when test="a4">297mm</xsl:when>
							<xsl:when test="legal">14in</xsl:when>
							<xsl:otherwise>11in</xsl:otherwise>
						</xsl:choose>
					</xsl:attribute>
					<fo:region-body margin-top="0.6in" margin-bottom="0.4in"/>
					<fo:region-before extent="0.5in"/>
					<fo:region-after extent="0.3in"/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="page">
				<fo:static-content flow-name="xsl-region-before">
					<fo:block text-align="center" font-weight="bold"><xsl:value-of select="prog"/></fo:block>
					<xsl:if test="isTrial">
						<fo:block text-align="center" color="red">This is a trial version.</fo:block>
					</xsl:if>
				</fo:static-content>
				<fo:static-content flow-name="xsl-region-after">
					<xsl:if test="pagenums">
						<fo:block text-align="center">Page <fo:page-number/></fo:block>
					</xsl:if>
				</fo:static-content>
				<fo:flow flow-name="xsl-region-body">
					<fo:block space-after="12pt">
						<fo:block>From: <xsl:value-of select="participants/from"/></fo:block>
						<fo:block>To: <xsl:value-of select="participants/to"/></fo:block>
					</fo:block>
					<xsl:apply-templates select="monthsplit[message]"/>
					<fo:block space-before="12pt">Total messages: <xsl:value-of select="totalmsg"/></fo:block>
					<fo:block>Total attachments: <xsl:value-of select="totalimg"/></fo:block>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="monthsplit">
		<fo:block border-top="0.5pt solid gray" space-before="6pt">
			<xsl:apply-templates select="message"/>
		</fo:block>
	</xsl:template>

	<xsl:template match="message[dcevent]">
		<fo:block text-align="center" space-before="6pt" font-weight="bold">
			<fo:block font-size="8pt"><xsl:value-of select="datetime"/></fo:block>
			<fo:block><xsl:value-of select="dcevent"/></fo:block>
		</fo:block>
	</xsl:template>

	<xsl:template match="message">
		<fo:block space-before="6pt" padding="3pt">
			<xsl:choose>
				<xsl:when test="outgoing">
					<xsl:attribute name="start-indent">25%</xsl:attribute>
					<xsl:attribute name="text-align">end</xsl:attribute>
					<xsl:if test="not(/dtm/colorsave)"><xsl:attribute name="background-color">#dff0d8</xsl:attribute></xsl:if>
				</xsl:when>
				<xsl:otherwise>
					<xsl:attribute name="end-indent">25%</xsl:attribute>
					<xsl:if test="not(/dtm/colorsave)"><xsl:attribute name="background-color">#fcf8e3</xsl:attribute></xsl:if>
				</xsl:otherwise>
			</xsl:choose>
			<fo:block font-size="8pt">
				<xsl:value-of select="msglabel/senderlabel"/>
				<xsl:text> </xsl:text>
				<xsl:value-of select="datetime"/>
				<xsl:text> </xsl:text>
				<xsl:value-of select="msglabel/dcdeliverystatus"/>
			</fo:block>
			<xsl:apply-templates select="contents/*"/>
		</fo:block>
	</xsl:template>

	<xsl:template match="atchpreview">
		<fo:block font-size="8pt"><xsl:value-of select="atchtitle"/></fo:block>
		<fo:block>
			<fo:external-graphic src="{thumbpath}" inline-progression-dimension.maximum="100%" block-progression-dimension.maximum="3in" content-width="scale-down-to-fit" content-height="scale-down-to-fit"/>
		</fo:block>
	</xsl:template>

	<xsl:template match="atchfile">
		<fo:block font-style="italic">Attachment not found: <xsl:value-of select="text()"/><xsl:text> </xsl:text><xsl:value-of select="atchtitle"/></fo:block>
	</xsl:template>

	<xsl:template match="msgtxt">
		<fo:block linefeed-treatment="preserve"><xsl:value-of select="."/></fo:block>
	</xsl:template>
</xsl:stylesheet>
